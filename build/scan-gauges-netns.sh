#!/usr/bin/env bash
# Runs GaugeScanTest (the /_proxy/scan_gauges sweep) inside network namespaces made here, never on
# the machine's own network: the app in qp-app (eth0 10.77.0.1/24), a gauge stand-in in qp-gauge
# (10.77.0.7:8080). Needs root, iproute2 and a finished `mvn test` (it runs Maven offline on what that fetched).
set -euo pipefail
cd "$(dirname "$0")/.."
cleanup() {
  ip netns pids qp-gauge 2>/dev/null | xargs -r kill 2>/dev/null || true
  ip netns del qp-app 2>/dev/null || true
  ip netns del qp-gauge 2>/dev/null || true
}
cleanup
trap cleanup EXIT
ip netns add qp-app
ip netns add qp-gauge
ip link add eth0 netns qp-app type veth peer name eth0 netns qp-gauge
ip -n qp-app addr add 10.77.0.1/24 dev eth0
ip -n qp-gauge addr add 10.77.0.7/24 dev eth0
for ns in qp-app qp-gauge; do ip -n $ns link set lo up; ip -n $ns link set eth0 up; done
ip netns exec qp-gauge java -cp "target/test-classes:target/classes:$HOME/.m2/repository/org/nanohttpd/nanohttpd/2.3.1/nanohttpd-2.3.1.jar" \
  standins.GaugeStandIn 0.0.0.0 8080 &
ip netns exec qp-app mvn -o -B surefire:test -Dtest=GaugeScanTest
