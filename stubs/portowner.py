# Shared by the fuser and lsof stand-ins: finds the device processes that listen on a TCP port.
# The device's processes are those started with VALVIVIK_DEVICE=1 in their environment (the start and the
# tests set it); the caller's own process and its ancestors are never reported, so a process never stops itself.
import os


def _listen_inodes(port):
    inodes = set()
    for table in ("/proc/net/tcp", "/proc/net/tcp6"):
        try:
            with open(table) as f:
                next(f)
                for line in f:
                    parts = line.split()
                    if parts[3] == "0A" and int(parts[1].rsplit(":", 1)[1], 16) == port:
                        inodes.add(parts[9])
        except OSError:
            pass
    return inodes


def _ancestors():
    pids, pid = set(), os.getpid()
    while pid > 1:
        pids.add(pid)
        try:
            with open("/proc/%d/stat" % pid) as f:
                pid = int(f.read().rsplit(")", 1)[1].split()[1])
        except OSError:
            break
    return pids


def _is_device_process(pid):
    try:
        with open("/proc/%s/environ" % pid, "rb") as f:
            return b"VALVIVIK_DEVICE=1" in f.read().split(b"\0")
    except OSError:
        return False


def owners(port):
    inodes = _listen_inodes(port)
    skip = _ancestors()
    found = []
    for pid in filter(str.isdigit, os.listdir("/proc")):
        if int(pid) in skip or not _is_device_process(pid):
            continue
        try:
            links = [os.readlink("/proc/%s/fd/%s" % (pid, fd)) for fd in os.listdir("/proc/%s/fd" % pid)]
        except OSError:
            continue
        if any(link.startswith("socket:[") and link[8:-1] in inodes for link in links):
            found.append(int(pid))
    return found
