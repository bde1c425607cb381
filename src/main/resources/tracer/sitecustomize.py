# The tracer's Python sampler. A process started with this folder on PYTHONPATH imports it at
# start-up; when WTFCODE_SAMPLER_OUT names a file, a daemon thread appends every thread's stack
# (sys._current_frames, innermost frame first) to it as one JSON line per interval.
import json
import os
import sys
import threading
import time


def _sample(out, interval):
    me = threading.get_ident()
    with open(out, "a", buffering=1) as sink:
        while True:
            time.sleep(interval)
            # The tracer deletes the file when its session is detached: sampling stops with it.
            if not os.path.exists(out):
                return
            names = {t.ident: t.name for t in threading.enumerate()}
            threads = []
            for ident, frame in sys._current_frames().items():
                if ident == me:
                    continue
                frames = []
                while frame is not None and len(frames) < 64:
                    frames.append([frame.f_code.co_name, frame.f_code.co_filename, frame.f_lineno])
                    frame = frame.f_back
                threads.append({"thread": names.get(ident, str(ident)), "frames": frames})
            sink.write(json.dumps({"pid": os.getpid(), "at": int(time.time() * 1000), "threads": threads}) + "\n")


def _start():
    out = os.environ.get("WTFCODE_SAMPLER_OUT")
    if not out:
        return
    interval = max(int(os.environ.get("WTFCODE_SAMPLER_INTERVAL_MS", "10")), 1) / 1000.0
    threading.Thread(target=_sample, args=(out, interval), name="wtfcode-sampler", daemon=True).start()


_start()
