#!/usr/bin/env bash
# Stands in for a phone with USB tethering on, which is not to be had here. Two network namespaces
# joined by a veth pair: the phone's end rndis0 (up, 192.168.42.129/29) and the computer's end
# (192.168.42.130). Runs the given command inside the phone's namespace, then removes both.
# Usage, as root: bash stubs/usb-tethering.sh COMMAND...
ip netns add usb-phone || exit 1
trap 'ip netns del usb-phone; ip netns del usb-computer' EXIT
ip netns add usb-computer &&
ip link add rndis0 netns usb-phone type veth peer name usb0 netns usb-computer &&
ip -n usb-phone addr add 192.168.42.129/29 dev rndis0 &&
ip -n usb-computer addr add 192.168.42.130/29 dev usb0 &&
ip -n usb-phone link set lo up && ip -n usb-phone link set rndis0 up &&
ip -n usb-computer link set usb0 up || exit 1
ip netns exec usb-phone "$@"
