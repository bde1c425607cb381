# The trace-run engine: reads {"script", "input"} as JSON on stdin, runs the script with `input`
# bound, and writes {"steps", "output", "result", "error"} as JSON: each executed line of the
# script with the values of its variables just before it ran (at most 500 steps).
import contextlib
import io
import json
import sys
import traceback

request = json.load(sys.stdin)
script = request.get("script") or ""
lines = script.splitlines()
steps = []
LIMIT = 500


def shown(value):
    text = repr(value)
    return text if len(text) <= 200 else text[:197] + "..."


def tracer(frame, event, arg):
    if frame.f_code.co_filename != "<trace>":
        return None
    if event == "line" and len(steps) < LIMIT:
        values = {k: shown(v) for k, v in frame.f_locals.items() if not k.startswith("__") and k != "input"}
        text = lines[frame.f_lineno - 1].strip() if 0 < frame.f_lineno <= len(lines) else ""
        steps.append({"line": frame.f_lineno, "text": text, "values": values})
    return tracer


namespace = {"__name__": "__trace__", "input": request.get("input")}
output = io.StringIO()
error = None
try:
    code = compile(script, "<trace>", "exec")
    with contextlib.redirect_stdout(output):
        sys.settrace(tracer)
        try:
            exec(code, namespace)
        finally:
            sys.settrace(None)
except Exception as e:
    last = traceback.extract_tb(e.__traceback__)[-1:] if e.__traceback__ else []
    where = f" (line {last[0].lineno})" if last and last[0].filename == "<trace>" else ""
    error = f"{type(e).__name__}: {e}{where}"

result = namespace.get("result")
try:
    json.dumps(result)
except (TypeError, ValueError):
    result = shown(result)
json.dump({"steps": steps, "output": output.getvalue(), "result": result, "error": error}, sys.stdout)
