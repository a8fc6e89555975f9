#!/usr/bin/env bash
# Runs the scan of the device list (ScanInNamespace) in a network namespace made here, so that
# NetworkScanner probes only 192.168.77.0/24 inside it: this machine's address 192.168.77.1 and the
# device stand-in on 192.168.77.2. Needs root and a build done before (mvn -B test).
set -euo pipefail
cd "$(dirname "$0")/.."
ns=x1scan$$
trap 'ip netns del $ns 2>/dev/null || true' EXIT
ip netns add $ns
ip netns exec $ns ip link set lo up
ip netns exec $ns ip link add veth-a type veth peer name veth-b
ip netns exec $ns ip addr add 192.168.77.1/24 dev veth-a
ip netns exec $ns ip addr add 192.168.77.2/24 dev veth-b
ip netns exec $ns ip link set veth-a up
ip netns exec $ns ip link set veth-b up
ip netns exec $ns mvn -B -o test -Dtest=ScanInNamespace -Dsurefire.failIfNoSpecifiedTests=false
