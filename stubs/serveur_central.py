#!/usr/bin/env python3
# Stand-in for the central server (index8.php, maintenance.php), the forecast host (getTemp.php) and the wM-Bus push (PUT /API/wmbus): a small working replacement for tests and tries, listening on 127.0.0.1 only.
"""Usage: serveur_central.py --port 8080 [--port 80] [--tls-port 443 --cert c.pem --key k.pem]
                             [--paquets DIR] [--previsions FILE]

GET /contenu lists what it holds, one line each:
  <type>;<IdPointMes>;<DateTime>;<value>          measurements (P1m, V1m ...)
  trameRadio;<IdPointMes>;<DateTime>;<ms>;<bytes>  radio frames
  requete;<ask>;<rows>                             one line per sendData/sendFile received
  retour;<message>;<erreur>                        maintenance results
  wmbus;<json body>                                wM-Bus pushes
"""
import argparse
import email.parser
import io
import os
import re
import ssl
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

verrou = threading.Lock()
mesures = {}   # (type, id, datetime) -> valeur
trames = {}    # (id, datetime, ms) -> {k: octet}
journal = []   # lignes requete / retour / wmbus
options = None

CHAMP = re.compile(r"^(\w+)\[(\d+)\]\[([^\]]+)\](?:\[(\d+)\]\[(\d+)\])?$")


def secondes(datetime):
    return int(time.mktime(time.strptime(datetime[:19], "%Y-%m-%d %H:%M:%S")))


def dernier_index(type_donnee, idpm):
    if type_donnee == "trameRadio":
        dates = [d for (i, d, _ms) in trames if i == idpm]
    else:
        dates = [d for (t, i, d) in mesures if t == type_donnee and i == idpm]
    return secondes(max(dates)) if dates else 0


def stocke_ligne(type_donnee, colonnes):
    idpm, datetime = int(colonnes[0]), colonnes[1][:19]
    if type_donnee == "trameRadio":
        trames[(idpm, datetime, int(colonnes[2]))] = {k + 1: int(v) for k, v in enumerate(colonnes[3:])}
    else:
        mesures[(type_donnee, idpm, datetime)] = colonnes[2]


def send_data(champs):
    lignes = set()
    for nom, valeur in champs:
        m = CHAMP.match(nom)
        if not m:
            continue
        type_donnee, idpm, datetime, ms, k = m.groups()
        if type_donnee == "trameRadio" and ms is not None:
            trames.setdefault((int(idpm), datetime, int(ms)), {})[int(k)] = int(valeur)
            lignes.add((int(idpm), datetime, ms))
        elif ms is None:
            mesures[(type_donnee, int(idpm), datetime)] = valeur
            lignes.add((type_donnee, int(idpm), datetime))
    journal.append("requete;sendData;%d" % len(lignes))


def send_file(type_contenu, corps):
    message = email.parser.BytesParser().parsebytes(
        b"Content-Type: " + type_contenu.encode() + b"\r\n\r\n" + corps)
    n = 0
    for partie in message.walk():
        if partie.get_filename() and partie.get_filename().endswith(".zip"):
            with zipfile.ZipFile(io.BytesIO(partie.get_payload(decode=True))) as z:
                for nom in z.namelist():
                    type_donnee = nom.split(".")[0]
                    for ligne in z.read(nom).decode("latin-1").splitlines():
                        colonnes = [c for c in ligne.split(";")][:-1]
                        if len(colonnes) >= 3:
                            stocke_ligne(type_donnee, colonnes)
                            n += 1
    journal.append("requete;sendFile;%d" % n)


def date_tuple(texte):
    return tuple(int(x) for x in texte.strip().split("-"))


class Gestionnaire(BaseHTTPRequestHandler):

    def repond(self, code, corps=b"", type_contenu="text/plain; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", type_contenu)
        self.send_header("Content-Length", str(len(corps)))
        self.end_headers()
        self.wfile.write(corps)

    def corps(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.endswith("/contenu"):
            with verrou:
                lignes = ["%s;%d;%s;%s" % (t, i, d, v) for (t, i, d), v in sorted(mesures.items())]
                lignes += ["trameRadio;%d;%s;%d;%s" % (i, d, ms, ",".join(str(o[k]) for k in sorted(o)))
                           for (i, d, ms), o in sorted(trames.items())]
                lignes += journal
            self.repond(200, "".join(l + "\n" for l in lignes).encode())
        else:
            self.repond(404)

    def do_PUT(self):
        corps = self.corps()
        if urlsplit(self.path).path == "/API/wmbus":
            with verrou:
                journal.append("wmbus;" + corps.decode("utf-8", "replace").replace("\n", " "))
            self.repond(200, b"ok\n")
        else:
            self.repond(404)

    def do_POST(self):
        url = urlsplit(self.path)
        page = url.path.rsplit("/", 1)[-1]
        requete = dict(parse_qsl(url.query))
        corps = self.corps()
        type_contenu = self.headers.get("Content-Type", "")
        champs = [] if type_contenu.startswith("multipart/") else parse_qsl(corps.decode("latin-1"), keep_blank_values=True, encoding="latin-1")
        with verrou:
            if page == "index8.php" and requete.get("ask") == "getLastIndex":
                xml = ["<r>"]
                for nom, valeur in champs:
                    m = re.match(r"^index\[(\w+)\]\[\d+\]$", nom)
                    if m:
                        xml.append('<index IdPointMes="%s" typeDonnee="%s">%d</index>'
                                   % (valeur, m.group(1), dernier_index(m.group(1), int(valeur))))
                xml.append("</r>")
                return self.repond(200, "".join(xml).encode(), "text/xml")
            if page == "index8.php" and requete.get("ask") == "sendData":
                send_data(champs)
                return self.repond(200)
            if page == "index8.php" and requete.get("ask") == "sendFile":
                send_file(type_contenu, corps)
                return self.repond(200)
            if page == "maintenance.php":
                demande = dict(champs)
                if demande.get("demande") == "package":
                    paquets = sorted(p for p in os.listdir(options.paquets) if p.endswith(".zip")) if options.paquets else []
                    if not paquets:
                        return self.repond(404)
                    with open(options.paquets + "/" + paquets[0], "rb") as f:
                        return self.repond(200, f.read(), "application/zip")
                if demande.get("demande") == "retour_package":
                    journal.append("retour;%s;%s" % (demande.get("message", ""), demande.get("erreur", "")))
                    return self.repond(200)
            if page == "getTemp.php" and options.previsions:
                with open(options.previsions, encoding="utf-8") as f:
                    for ligne in f:
                        c = ligne.rstrip("\n").split(";")
                        if len(c) == 4 and c[0] == requete.get("idPointMes") and date_tuple(c[1]) == date_tuple(requete.get("date", "0")):
                            return self.repond(200, ("<r><value>%s</value><source>%s</source></r>" % (c[2], c[3])).encode(), "text/xml")
        self.repond(404)


def main():
    global options
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, action="append", default=[])
    p.add_argument("--tls-port", type=int)
    p.add_argument("--cert")
    p.add_argument("--key")
    p.add_argument("--paquets")
    p.add_argument("--previsions")
    options = p.parse_args()
    serveurs = [ThreadingHTTPServer(("127.0.0.1", port), Gestionnaire) for port in options.port]
    if options.tls_port:
        s = ThreadingHTTPServer(("127.0.0.1", options.tls_port), Gestionnaire)
        contexte = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        contexte.load_cert_chain(options.cert, options.key)
        s.socket = contexte.wrap_socket(s.socket, server_side=True)
        serveurs.append(s)
    for s in serveurs[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("serveur_central prêt", flush=True)
    serveurs[0].serve_forever()


if __name__ == "__main__":
    main()
