#!/bin/bash
# Runs the PC program's stand-in (stubs/pc/PcStandIn.java; the real PC program can't be had here) in a network namespace
# joined to the root namespace by a veth pair. Run as root: pcnet.sh up|down|start [address]|stop|move [back|address],
# or pcnet.sh run <command…> to bring it up, run the command and take it down again.
# The stand-in reads PC_VERSION, PC_APP_ID, PC_ROLE and PC_SAN from the environment to start misconfigured (see PcStandIn.java).
set -u
NS=${PCNET_NS:-pcnet}; TAB=${PCNET_TABLET:-10.77.0.1}; PC=${PCNET_PC:-10.77.0.2}; PC2=${PCNET_PC2:-10.77.0.3}
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
DATA=${PCNET_DATA:-target/pcnet}; [[ $DATA = /* ]] || DATA=$ROOT/$DATA
VT=v${NS}t; VP=v${NS}p

cur() { ip -n "$NS" -4 -o addr show dev "$VP" 2>/dev/null | awk '{split($4, a, "/"); print a[1]; exit}'; }
running() { [ -f "$DATA/pid" ] && grep -qs PcStandIn "/proc/$(cat "$DATA/pid")/cmdline"; }

stop() {
  if running; then
    local p; p=$(cat "$DATA/pid"); kill "$p"
    for _ in $(seq 50); do running || break; sleep 0.1; done
    running && { kill -9 "$p"; for _ in $(seq 50); do running || break; sleep 0.1; done; }
  fi
  rm -f "$DATA/pid"
}

start() {
  stop; mkdir -p "$DATA"; rm -f "$DATA/qr.txt"
  local a=${1:-$(cur)}; a=${a:-$PC}
  ip netns exec "$NS" java "$ROOT/stubs/pc/PcStandIn.java" "$DATA" "$a" >>"$DATA/standin.log" 2>&1 </dev/null &
  echo $! >"$DATA/pid"
  for _ in $(seq 300); do
    [ -s "$DATA/qr.txt" ] && { cat "$DATA/qr.txt"; return 0; }
    running || break; sleep 0.2
  done
  echo "stand-in did not start, see $DATA/standin.log" >&2; tail -5 "$DATA/standin.log" >&2; stop; return 1
}

up() {
  if ! ip netns list | grep -qw "$NS"; then
    ip netns add "$NS"
    ip link add "$VT" type veth peer name "$VP" netns "$NS"
    ip addr add "$TAB/24" brd + dev "$VT"; ip link set "$VT" up
    ip -n "$NS" addr add "$PC/24" brd + dev "$VP"; ip -n "$NS" link set "$VP" up; ip -n "$NS" link set lo up
  fi
  start
}

move() {
  local a=${1:-$PC2}; [ "$a" = back ] && a=$PC
  stop; ip -n "$NS" addr flush dev "$VP"; ip -n "$NS" addr add "$a/24" brd + dev "$VP"; start "$a"
}

down() { stop; ip link del "$VT" 2>/dev/null; ip netns del "$NS" 2>/dev/null; true; }

case "${1:-}" in
  up|down|stop) "$1" ;;
  run) shift; up || { down; exit 1; }; "$@"; rc=$?; down; exit $rc ;;
  start|move) c=$1; shift; "$c" "$@" ;;
  *) echo "usage: $0 up|down|start [address]|stop|move [back|address]|run <command…>" >&2; exit 2 ;;
esac
