#!/usr/bin/env python3
"""Serveur de remplacement de l'appli Alerte (le vrai serveur n'est pas disponible ici).

Petit serveur HTTP en mémoire, bibliothèque standard seule, qui sert ce qu'appelle Api.kt :
comptes liés à un téléphone, pseudo, transfert de compte par code, alertes avec photo,
signalements d'abus, modération et /version.json (lu dans version.json, à côté).
Google's push service can't be reached: the notifications it would send are only logged.

    python3 stubs/server/server.py PORT [--moderators pseudo1,pseudo2]
"""
import email.parser
import email.policy
import json
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).resolve().parent
TYPES = {"vehicle", "person", "burglary", "other"}
CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
CODE_TTL = 600
HIDE_AFTER = 4

lock = threading.Lock()
moderators = set()
accounts = {}       # id -> {"pseudo", "device", "push": set()}
tokens = {}         # bearer -> account id
codes = {}          # transfer code -> (account id, expiry)
reports = {}        # id -> alert fields (plus "abusers": set of account ids)
photos = {}         # "/photos/<id>.jpg" -> bytes
next_id = {"account": 1, "report": 1}


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def new_id(kind):
    n = next_id[kind]
    next_id[kind] += 1
    return n


def issue_token(account_id):
    t = secrets.token_hex(24)
    tokens[t] = account_id
    return t


def profile(a):
    return {"pseudo": a["pseudo"], "is_moderator": a["pseudo"] in moderators}


def public(r, me):
    out = {k: v for k, v in r.items() if k != "abusers"}
    out["reported_by_me"] = me in r["abusers"]
    out["abuse_count"] = len(r["abusers"])
    return out


def find_report(rid):
    r = reports.get(int(rid))
    if r is None:
        raise Refused(404, "Alerte introuvable.")
    return r


def parse_form(content_type, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    if not msg.is_multipart():
        raise Refused(400, "Formulaire attendu.")
    fields = {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        fields[name] = data if part.get_filename() else data.decode()
    return fields


# --- routes: each takes (caller's account id or None, JSON body or form) and returns the reply ---

def auth_start(_, body):
    device = str(body.get("device_id", "")).strip()
    if not device:
        raise Refused(400, "Identifiant de téléphone manquant.")
    aid = next((i for i, a in accounts.items() if a["device"] == device), None)
    if aid is None:
        aid = new_id("account")
        accounts[aid] = {"pseudo": "", "device": device, "push": set()}
    return {"token": issue_token(aid), **profile(accounts[aid])}


def me_transfer(me, _):
    code = "".join(secrets.choice(CODE_CHARS) for _ in range(8))
    codes[code] = (me, time.time() + CODE_TTL)
    return {"code": code}


def auth_transfer(_, body):
    code = re.sub(r"[^0-9A-Za-z]", "", str(body.get("code", ""))).upper()
    device = str(body.get("device_id", "")).strip()
    entry = codes.pop(code, None)
    if entry is None or entry[1] < time.time():
        raise Refused(400, "Code inconnu, déjà utilisé ou expiré. Demandez-en un nouveau sur l'ancien téléphone.")
    if not device:
        raise Refused(400, "Identifiant de téléphone manquant.")
    aid = entry[0]
    for a in accounts.values():
        if a["device"] == device:
            a["device"] = ""
    accounts[aid]["device"] = device
    for t in [t for t, owner in tokens.items() if owner == aid]:
        del tokens[t]
    return {"token": issue_token(aid), **profile(accounts[aid])}


def get_me(me, _):
    return profile(accounts[me])


def put_pseudo(me, body):
    pseudo = str(body.get("pseudo", "")).strip()
    if not 3 <= len(pseudo) <= 20:
        raise Refused(400, "Le pseudo doit faire de 3 à 20 caractères.")
    if any(i != me and a["pseudo"].lower() == pseudo.lower() for i, a in accounts.items()):
        raise Refused(409, "Ce pseudo est déjà pris. Choisissez-en un autre.")
    accounts[me]["pseudo"] = pseudo
    return profile(accounts[me])


def put_device(me, body):
    accounts[me]["push"].add(str(body.get("token", "")))
    return {}


def delete_device(me, body):
    accounts[me]["push"].discard(str(body.get("token", "")))
    return {}


def list_reports(me, _):
    shown = [public(r, me) for r in reports.values() if not r["hidden_by"]]
    return {"reports": sorted(shown, key=lambda r: (r["created_at"], r["id"]), reverse=True)}


def create_report(me, form):
    if form.get("type") not in TYPES:
        raise Refused(400, "Type d'alerte inconnu.")
    try:
        lat, lon = float(form["lat"]), float(form["lon"])
    except (KeyError, ValueError):
        raise Refused(400, "Position manquante.")
    rid = new_id("report")
    photo = ""
    if isinstance(form.get("photo"), bytes) and form["photo"]:
        photo = f"/photos/{rid}.jpg"
        photos[photo] = form["photo"]
    r = {"id": rid, "author": accounts[me]["pseudo"], "type": form["type"],
         "ongoing": form.get("ongoing", ""), "count": form.get("count", ""),
         "vehicle_kind": form.get("vehicle_kind", ""), "outcome": form.get("outcome", ""),
         "lat": lat, "lon": lon, "approx": form.get("approx") == "1", "photo": photo,
         "created_at": int(time.time()), "hidden_by": "", "abusers": set()}
    reports[rid] = r
    for aid, a in accounts.items():
        for push_token in a["push"] if aid != me else ():
            print(f"push (not sent) to {push_token}: report_id={rid} type={r['type']}", flush=True)
    return public(r, me)


def report_abuse(me, _, rid):
    r = find_report(rid)
    if me in r["abusers"]:
        raise Refused(409, "Vous avez déjà signalé cette alerte.")
    r["abusers"].add(me)
    if len(r["abusers"]) >= HIDE_AFTER and not r["hidden_by"]:
        r["hidden_by"] = "abuse"
    return {}


def moderator(me):
    if accounts[me]["pseudo"] not in moderators:
        raise Refused(403, "Réservé aux modérateurs.")


def hidden_reports(me, _):
    moderator(me)
    return {"reports": [public(r, me) for r in reports.values() if r["hidden_by"]]}


def remove_report(me, _, rid):
    moderator(me)
    find_report(rid)["hidden_by"] = "moderator"
    return {}


def restore_report(me, _, rid):
    moderator(me)
    r = find_report(rid)
    r["hidden_by"] = ""
    r["abusers"].clear()
    return {}


# (method, path pattern, needs a token, handler)
ROUTES = [
    ("POST", r"/auth/start", False, auth_start),
    ("POST", r"/auth/transfer", False, auth_transfer),
    ("POST", r"/me/transfer", True, me_transfer),
    ("GET", r"/me", True, get_me),
    ("PUT", r"/me/pseudo", True, put_pseudo),
    ("PUT", r"/me/device", True, put_device),
    ("DELETE", r"/me/device", True, delete_device),
    ("GET", r"/reports", True, list_reports),
    ("POST", r"/reports", True, create_report),
    ("POST", r"/reports/(\d+)/abuse", True, report_abuse),
    ("GET", r"/moderation/reports", True, hidden_reports),
    ("POST", r"/moderation/reports/(\d+)/remove", True, remove_report),
    ("POST", r"/moderation/reports/(\d+)/restore", True, restore_report),
]


class Handler(BaseHTTPRequestHandler):
    def send(self, status, data, content_type="application/json"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def caller(self):
        auth = self.headers.get("Authorization", "")
        aid = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        if aid is None:
            raise Refused(401, "Session inconnue ou expirée.")
        return aid

    def handle_any(self):
        path = self.path.split("?")[0]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            with lock:
                if self.command == "GET" and path == "/version.json":
                    return self.send(200, (HERE / "version.json").read_bytes())
                if self.command == "GET" and path.startswith("/photos/"):
                    self.caller()
                    if path not in photos:
                        raise Refused(404, "Photo introuvable.")
                    return self.send(200, photos[path], "image/jpeg")
                for method, pattern, needs_token, handler in ROUTES:
                    m = re.fullmatch(pattern, path)
                    if m and method == self.command:
                        me = self.caller() if needs_token else None
                        ctype = self.headers.get("Content-Type", "")
                        data = parse_form(ctype, body) if ctype.startswith("multipart/") \
                            else json.loads(body or b"{}")
                        return self.send(200, handler(me, data, *m.groups()))
                raise Refused(404, "Introuvable.")
        except Refused as e:
            self.send(e.status, {"error": str(e)})
        except (ValueError, AttributeError):
            self.send(400, {"error": "Requête illisible."})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    args = sys.argv[1:]
    if not args or not args[0].isdigit():
        sys.exit(__doc__)
    if "--moderators" in args:
        moderators.update(p.strip() for p in args[args.index("--moderators") + 1].split(",") if p.strip())
    server = ThreadingHTTPServer(("127.0.0.1", int(args[0])), Handler)
    print(f"Alerte server replacement on http://127.0.0.1:{args[0]} (moderators: {sorted(moderators)})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
