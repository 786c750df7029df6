"""Stand-in for Chaquopy's `java` module, the Python end of stubs/java/com/chaquo/python/Python.java.

jclass(name) gives a class whose static methods run in the Java process that started this Python.
serve() is the loop that Python.java starts: it answers that process's calls into Python modules.
Messages are JSON, one a line, on the standard output this process was given; print() goes to
standard error, so that nothing printed disturbs them.
"""
import importlib
import itertools
import json
import os
import sys
import threading

_out = None
_lock = threading.Lock()
_ids = itertools.count(1)
_waiting = {}


def _send(message):
    with _lock:
        _out.write(json.dumps(message) + "\n")
        _out.flush()


class _JavaClass:
    def __init__(self, name):
        self._name = name

    def __getattr__(self, method):
        def call(*args):
            ident = next(_ids)
            slot = _waiting[ident] = [threading.Event(), None]
            _send({"call": ident, "class": self._name, "method": method, "args": list(args)})
            slot[0].wait()
            reply = _waiting.pop(ident)[1]
            if "error" in reply:
                raise RuntimeError(reply["error"])
            return reply.get("value")
        return call


def jclass(name):
    return _JavaClass(name)


def _answer(message):
    reply = {"return": message["call"]}
    try:
        value = getattr(importlib.import_module(message["module"]), message["attr"])(*message["args"])
        reply["value"] = None if value is None else str(value)
    except Exception as e:
        reply["error"] = repr(e)
    _send(reply)


def serve():
    global _out
    _out = os.fdopen(os.dup(1), "w", encoding="utf-8")
    os.dup2(2, 1)
    for line in sys.stdin:
        message = json.loads(line)
        if "return" in message:
            slot = _waiting[message["return"]]
            slot[1] = message
            slot[0].set()
        else:
            threading.Thread(target=_answer, args=(message,), daemon=True).start()
    os._exit(0)
