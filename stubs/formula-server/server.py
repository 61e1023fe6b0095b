#!/usr/bin/env python3
"""Stand-in for the formula-recognition server (a Mathpix-v3-/latex-like service) that FormulaRecognizeTask calls.

It answers POST {"src": "data:image/jpeg;base64,..."} on 127.0.0.1 in DetectionResult's shape ({"latex", "latex_confidence",
"latex_list", "position", "detection_map"} or {"error"}). The recognition is real: Debian's tesseract-ocr reads the image,
and the printed text it reads (e.g. 12+30, 2x+1=5, one equation a line) is turned into the LaTeX that LatexParser takes.
Usage: python3 server.py [--port N]   (N=0 picks a free port; the port is printed on the first line of stdout)
"""
import argparse, base64, json, re, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ALLOWED = re.compile(r"[^0-9A-Za-z+\-=().,/^×÷−–²³]")


def to_latex(line):
    """One line of read text as LaTeX: 1/2 -> \\frac{1}{2}, x² -> x^{2}, × -> \\times."""
    text = ALLOWED.sub("", line).replace("−", "-").replace("–", "-")
    text = re.sub(r"([0-9A-Za-z.]+)/([0-9A-Za-z.]+)", r"\\frac{\1}{\2}", text)
    return text.replace("²", "^{2}").replace("³", "^{3}").replace("×", "\\times ").replace("÷", "\\div ")


def recognize(image):
    """Runs tesseract on the image bytes; returns (lines of text, mean confidence 0..1, bounding box)."""
    with tempfile.NamedTemporaryFile(suffix=".img") as f:
        f.write(image)
        f.flush()
        tsv = subprocess.run(["tesseract", f.name, "-", "--psm", "6", "tsv"], capture_output=True, text=True,
                             check=True).stdout
    lines, confs, boxes = {}, [], []
    for row in tsv.splitlines()[1:]:
        cols = row.split("\t")
        if len(cols) == 12 and cols[0] == "5" and cols[11].strip() and float(cols[10]) >= 0:
            lines.setdefault(tuple(cols[2:5]), []).append(cols[11])
            confs.append(float(cols[10]) / 100)
            boxes.append([int(c) for c in cols[6:10]])
    texts = [t for t in (to_latex("".join(words)) for words in lines.values()) if t]
    box = None
    if boxes:
        x, y = min(b[0] for b in boxes), min(b[1] for b in boxes)
        box = {"top_left_x": x, "top_left_y": y, "width": max(b[0] + b[2] for b in boxes) - x,
               "height": max(b[1] + b[3] for b in boxes) - y}
    return texts, (sum(confs) / len(confs) if confs else 0), box


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            src = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0)))).get("src", "")
            if not src.startswith("data:image/") or ";base64," not in src:
                return self.answer(400, {"error": "src must be an image data URI"})
            texts, confidence, box = recognize(base64.b64decode(src.split(";base64,", 1)[1]))
        except Exception as e:  # a broken request or a failed tesseract run
            return self.answer(500, {"error": "recognition failed: %s" % e})
        if not texts:
            return self.answer(200, {"error": "no formula found in the image"})
        latex = texts[0] if len(texts) == 1 else \
            "\\left\\{\\begin{array}{l}" + "\\\\".join(texts) + "\\end{array}\\right."
        self.answer(200, {"latex": latex, "latex_confidence": round(confidence, 3), "latex_list": [],
                          "position": box, "detection_map": {}})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print("formula-server listening on port %d" % server.server_port, flush=True)
    server.serve_forever()
