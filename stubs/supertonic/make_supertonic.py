#!/usr/bin/env python3
"""Stand-in for the Supertonic-3 neural voice model (huggingface.co/Supertone/supertonic-3), which
this machine cannot reach.

Writes, with no dependencies (the ONNX protobuf is encoded by hand):
- stubs/supertonic/onnx/{duration_predictor,text_encoder,vector_estimator,vocoder}.onnx: small
  ONNX graphs with the inputs and outputs that SupertonicInference feeds and reads. They are plain:
  0.08 s per token, a latent pulled towards the voice style's mean, and a 220 Hz tone shaped by it.
- stubs/supertonic/onnx/unicode_indexer.json (token id = char code) and tts.json (never read);
- src/main/resources/supertonic/voice_styles/<voice>.json, one per NeuralVoice, each
  filled with the voice's own number, in the shape SupertonicVoiceStyle parses.

The stand-in host serves stubs/supertonic, so the app's model base URL (system property
aprenzo.supertonic.url) is that host's URL for this folder. Run: python3 stubs/supertonic/make_supertonic.py
"""
import json, math, os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
FLOAT, INT64 = 1, 7


def varint(n):
    n &= (1 << 64) - 1
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def num(field, n):
    return varint(field << 3) + varint(n)


def msg(field, data):
    if isinstance(data, str):
        data = data.encode()
    return varint(field << 3 | 2) + varint(len(data)) + data


def tensor(name, dims, kind, values):
    raw = struct.pack("<%d%s" % (len(values), "f" if kind == FLOAT else "q"), *values)
    return b"".join(num(1, d) for d in dims) + num(2, kind) + msg(8, name) + msg(9, raw)


def value(name, kind, dims):
    shape = b"".join(msg(1, msg(2, d) if isinstance(d, str) else num(1, d)) for d in dims)
    return msg(1, name) + msg(2, msg(1, num(1, kind) + msg(2, shape)))


def node(op, inputs, outputs, **attrs):
    out = b"".join(msg(1, i) for i in inputs) + b"".join(msg(2, o) for o in outputs) + msg(4, op)
    for key, v in attrs.items():
        if isinstance(v, list):
            body = msg(1, key) + b"".join(num(8, x) for x in v) + num(20, 7)
        else:
            body = msg(1, key) + num(3, v) + num(20, 2)
        out += msg(5, body)
    return out


def model(name, inputs, outputs, nodes, inits):
    graph = b"".join(msg(1, n) for n in nodes) + msg(2, name) + b"".join(msg(5, t) for t in inits)
    graph += b"".join(msg(11, value(*i)) for i in inputs) + b"".join(msg(12, value(*o)) for o in outputs)
    doc = "Stand-in for Supertonic-3 %s.onnx, written by stubs/supertonic/make_supertonic.py" % name
    data = num(1, 8) + msg(2, "memo-stubs") + msg(6, doc) + msg(7, graph) + msg(8, msg(1, "") + num(2, 13))
    with open(os.path.join(HERE, "onnx", name + ".onnx"), "wb") as f:
        f.write(data)


TEXT_IDS = ("text_ids", INT64, [1, "T"])
TEXT_MASK = ("text_mask", FLOAT, [1, 1, "T"])
STYLE_TTL = ("style_ttl", FLOAT, [1, 50, 256])
LATENT = [1, 144, "L"]

os.makedirs(os.path.join(HERE, "onnx"), exist_ok=True)
model("duration_predictor",
      [TEXT_IDS, ("style_dp", FLOAT, [1, 8, 16]), TEXT_MASK], [("duration", FLOAT, [1])],
      [node("ReduceSum", ["text_mask", "axes"], ["tokens"], keepdims=0),
       node("Mul", ["tokens", "per_token"], ["duration"])],
      [tensor("axes", [2], INT64, [1, 2]), tensor("per_token", [], FLOAT, [0.08])])
model("text_encoder",
      [TEXT_IDS, STYLE_TTL, TEXT_MASK], [("text_emb", FLOAT, [1, 1, "T"])],
      [node("Cast", ["text_ids"], ["ids"], to=FLOAT),
       node("Unsqueeze", ["ids", "axes"], ["ids3"]),
       node("Mul", ["ids3", "text_mask"], ["text_emb"])],
      [tensor("axes", [1], INT64, [1])])
model("vector_estimator",
      [("noisy_latent", FLOAT, LATENT), ("text_emb", FLOAT, [1, 1, "T"]), STYLE_TTL,
       ("latent_mask", FLOAT, [1, 1, "L"]), TEXT_MASK,
       ("current_step", FLOAT, [1]), ("total_step", FLOAT, [1])],
      [("denoised_latent", FLOAT, LATENT)],
      [node("ReduceMean", ["style_ttl"], ["style"], keepdims=0),
       node("Mul", ["style", "tenth"], ["pull"]),
       node("Mul", ["noisy_latent", "half"], ["kept"]),
       node("Add", ["kept", "pull"], ["moved"]),
       node("Mul", ["moved", "latent_mask"], ["denoised_latent"])],
      [tensor("tenth", [], FLOAT, [0.1]), tensor("half", [], FLOAT, [0.5])])
model("vocoder",
      [("latent", FLOAT, LATENT)], [("wav_tts", FLOAT, [1, "N"])],
      [node("ReduceMean", ["latent"], ["level"], axes=[1], keepdims=1),
       node("Transpose", ["level"], ["frames"], perm=[0, 2, 1]),
       node("Mul", ["frames", "tone"], ["chunks"]),
       node("Reshape", ["chunks", "flat"], ["samples"]),
       node("Tanh", ["samples"], ["wav_tts"])],
      [tensor("tone", [1, 1, 3072], FLOAT, [0.5 * math.sin(2 * math.pi * 220 * n / 44100) for n in range(3072)]),
       tensor("flat", [2], INT64, [1, -1])])

with open(os.path.join(HERE, "onnx", "unicode_indexer.json"), "w") as f:
    json.dump([-1 if c < 32 else c for c in range(0x500)], f, separators=(",", ":"))
with open(os.path.join(HERE, "onnx", "tts.json"), "w") as f:
    json.dump({"_stand_in": "Supertonic-3 tts.json, written by stubs/supertonic/make_supertonic.py",
               "sample_rate": 44100}, f)

styles = os.path.join(ROOT, "src", "main", "resources", "supertonic", "voice_styles")
os.makedirs(styles, exist_ok=True)
for number, voice in enumerate(["F1", "F2", "F3", "F4", "F5", "M1", "M2", "M3", "M4", "M5"], 1):
    style = {"_stand_in": "Supertonic-3 voice style %s, written by stubs/supertonic/make_supertonic.py" % voice,
             "style_ttl": {"data": [[[number] * 256] * 50]}, "style_dp": {"data": [[[number] * 16] * 8]}}
    with open(os.path.join(styles, voice + ".json"), "w") as f:
        json.dump(style, f, separators=(",", ":"))
