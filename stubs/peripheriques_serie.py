#!/usr/bin/env python3
# Stand-in for the serial devices (Arduino card, FM200, FM300, Amber wM-Bus, Radiotech and Zigbee receivers), none of which these machines have: each speaks its device's protocol on a pseudo-terminal linked at the path given (e.g. /dev/ttyUSB0).
"""Usage: peripheriques_serie.py LIEN TYPE [options]; LIEN is the symlink made to the pty (removed at exit).
  arduino   --carte 7 --impulsion Iv01:500 --lecture La02:3.3   (a pulse line every 500 ms, a reading every s)
  fm200     --intervalle-ms 500                                  (one byte per pulse, in 10 ms units)
  fm300     --intervalle-ms 500 [--silence-apres 20]             (02 0A nn per pulse, in 1/64 s)
  amber     --module 12345678:1000 --pas 10 --intervalle-ms 2000 (a wM-Bus frame per module and period)
  radiotech --emetteur 1001:0:5 --emetteur 1002:0:2,2,0 --intervalle-ms 1000 [--crc-faux 4]
            (a frame per transmitter and period, its count raised by the next step; every 4th frame spoilt)
  zigbee    --module 13a20040a1b2c3:50 --intervalle-ms 2000 --puissance 1234
            (per period, the pulses of one every 50 x 10 ms; a power reading first and every 5 periods)
Each device sends only what it is told, with its checksums and BCD fields computed. --duree S stops it."""
import argparse
import fcntl
import os
import select
import signal
import struct
import sys
import termios
import time
import tty

PAUSE = 0.05  # une écriture par événement côté Java


class Port:
    def __init__(self, lien):
        self.maitre, self.esclave = os.openpty()
        tty.setraw(self.esclave)
        self.lien = lien
        if os.path.lexists(lien):
            os.unlink(lien)
        os.symlink(os.ttyname(self.esclave), lien)
        self.dernier_envoi = time.time()

    def envoie(self, donnees):
        en_attente = struct.unpack("i", fcntl.ioctl(self.esclave, termios.FIONREAD, b"\0\0\0\0"))[0]
        if en_attente and time.time() - self.dernier_envoi > 0.5:
            termios.tcflush(self.esclave, termios.TCIFLUSH)  # personne ne lit : perdu, comme sur un vrai port
        os.write(self.maitre, bytes(donnees))
        self.dernier_envoi = time.time()
        time.sleep(PAUSE)

    def recoit(self, attente):
        """Ce que l'hôte a écrit pendant au plus `attente` secondes (b"" sinon)."""
        if select.select([self.maitre], [], [], max(0.0, attente))[0]:
            time.sleep(0.1)  # une commande peut arriver en plusieurs morceaux
            return os.read(self.maitre, 4096)
        return b""

    def ferme(self):
        if os.path.islink(self.lien):
            os.unlink(self.lien)


def bcd(valeur, octets):
    """BCD petit-boutiste : 12345678 sur 4 octets donne 78 56 34 12."""
    chiffres = "%0*d" % (2 * octets, valeur)
    return [int(chiffres[i:i + 2], 16) for i in range(2 * octets - 2, -2, -2)]


def arduino(port, a, fin):
    impulsions = dict((c.split(":")[0], float(c.split(":")[1]) / 1000) for c in a.impulsion)
    lectures = dict(c.split(":") for c in a.lecture)
    demandes = None
    while demandes is None and time.time() < fin:
        port.envoie(b"e0:#%02d\r\n" % a.carte)
        recu = port.recoit(1.0)
        if recu:
            demandes = recu.decode("latin-1").strip().split(",")
            print("arduino : l'hôte demande %s" % demandes, flush=True)
    prochains = dict((nom, time.time() + intervalle) for nom, intervalle in impulsions.items())
    comptes = dict((nom, 0) for nom in impulsions)
    prochaine_lecture = time.time()
    while time.time() < fin:
        maintenant = time.time()
        for nom in sorted(prochains):
            if nom in demandes and maintenant >= prochains[nom]:
                comptes[nom] += 1
                port.envoie(b"%s:%d\r\n" % (nom.encode(), comptes[nom]))
                prochains[nom] += impulsions[nom]
        if maintenant >= prochaine_lecture:
            for nom in sorted(lectures):
                if nom in demandes:
                    port.envoie(b"%s:%s\r\n" % (nom.encode(), lectures[nom].encode()))
            prochaine_lecture += 1.0
        port.recoit(0.01)


def pulsations(port, fin, intervalle, unite, maximum, message, silence):
    """Une impulsion toutes les `intervalle` s, codée en `unite` s ; `maximum` unités sans impulsion donnent 251."""
    depuis = time.time()
    prochaine = depuis + intervalle
    while time.time() < fin:
        maintenant = time.time()
        if silence and maintenant > silence:
            time.sleep(0.1)
            continue
        if maintenant >= prochaine:
            port.envoie(message(round((prochaine - depuis) / unite)))
            depuis = prochaine
            prochaine += intervalle
        elif maintenant - depuis >= maximum * unite:
            port.envoie(message(251))
            depuis += maximum * unite
        time.sleep(0.005)


def fm200(port, a, fin):
    # Au repos le FM200 émet FB toutes les 2,5 s, jusqu'à la commande de démarrage 01 08.
    while time.time() < fin and b"\x01\x08" not in port.recoit(2.5):
        port.envoie([0xFB])
    print("fm200 : démarrage reçu", flush=True)
    pulsations(port, fin, a.intervalle_ms / 1000.0, 0.01, 250, lambda n: [n], None)


def fm300(port, a, fin):
    parametres = [0x02, 0x02] + [0x10 + i for i in range(27)]
    while time.time() < fin:
        recu = port.recoit(1.0)
        if recu.startswith(b"\x01\x03") and len(recu) >= 29:
            print("fm300 : configuré, octets 6-12 %s" % recu[6:13].hex(), flush=True)
        elif b"\x01\x02" in recu:
            port.envoie(parametres)
        elif b"\x01\x0a" in recu:
            break
    print("fm300 : enregistrement démarré", flush=True)
    port.envoie([0x02, 0x0A, 0x00, 0x00, 0x00, 0xFE, 0xFD, 0xFE])
    silence = time.time() + a.silence_apres if a.silence_apres else None
    pulsations(port, fin, a.intervalle_ms / 1000.0, 1 / 64.0, 250, lambda n: [0x02, 0x0A, n], silence)


def trame_wmbus(module, compteur, acces):
    t = [0xFF, 0x03, 40, 0x44, 0x2D, 0x2C] + [0] * 7 + bcd(module, 4) + [0x01, 0x07] + [0] * 2
    t += [acces % 250, 0x00, 0x00, 0x00, 0x2F, 0x2F, 0x0E, 0x05] + bcd(compteur, 6) + [0] * 7
    return t


def amber(port, a, fin):
    modules = [[int(m.split(":")[0]), int(m.split(":")[1]) if ":" in m else 0] for m in a.module]
    acces = 0
    port.envoie([0xFF, 0x00])  # le détecteur reconnaît le récepteur au premier FF et jette le reste
    prochaine = time.time()
    while time.time() < fin:
        for m in modules:
            port.envoie(trame_wmbus(m[0], m[1], acces))
            m[1] += a.pas
        acces += 1
        prochaine += a.intervalle_ms / 1000.0
        time.sleep(max(0.0, prochaine - time.time()))


def crc16(octets):
    crc = 0xFFFF
    for o in octets:
        crc ^= o
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def radiotech(port, a, fin):
    emetteurs = []
    for e in a.emetteur:
        numero, compte, pas = e.split(":")
        emetteurs.append([int(numero), int(compte), [int(x) for x in pas.split(",")]])
    n = 0
    prochaine = time.time()
    while time.time() < fin:
        for e in emetteurs:
            e[1] = (e[1] + e[2][n % len(e[2])]) % 0x1000000
            t = [0x01] + list(e[0].to_bytes(3, "big")) + [0x00] + list(e[1].to_bytes(3, "big")) + [n % 256]
            crc = crc16(t[1:9])
            t += [crc & 0xFF, crc >> 8]
            if a.crc_faux and n % a.crc_faux == a.crc_faux - 1:
                t[7] ^= 0x40  # compte abîmé en route : le CRC ne correspond plus
            port.envoie(t + [0x0D, 0x0A])
        n += 1
        prochaine += a.intervalle_ms / 1000.0
        time.sleep(max(0.0, prochaine - time.time()))


def zigbee(port, a, fin):
    modules = [(m.split(":")[0].upper(), int(m.split(":")[1])) for m in a.module]
    n = 0
    prochaine = time.time()
    while time.time() < fin:
        for adresse, valeur in modules:
            if n % 5 == 0:
                donnees = [0x01, 0x00, 0x00, a.puissance >> 8, a.puissance & 0xFF]
            else:
                nombre = int(a.intervalle_ms / (valeur * 10))
                donnees = [0x03, 0x00, 0x01, 0x01] + [valeur] * nombre
            ligne = "RX len %d [%s]" % (len(donnees), " ".join("%02X" % o for o in donnees))
            port.envoie(("%s\r\n%s\r\n" % (adresse, ligne)).encode())
        n += 1
        prochaine += a.intervalle_ms / 1000.0
        time.sleep(max(0.0, prochaine - time.time()))


def main():
    p = argparse.ArgumentParser()
    p.add_argument("lien")
    p.add_argument("type", choices=["arduino", "fm200", "fm300", "amber", "radiotech", "zigbee"])
    p.add_argument("--duree", type=float, default=1e9)
    p.add_argument("--carte", type=int, default=1)
    p.add_argument("--impulsion", action="append", default=[])
    p.add_argument("--lecture", action="append", default=[])
    p.add_argument("--intervalle-ms", type=float, default=1000)
    p.add_argument("--silence-apres", type=float)
    p.add_argument("--module", action="append", default=[])
    p.add_argument("--pas", type=int, default=1)
    p.add_argument("--emetteur", action="append", default=[])
    p.add_argument("--crc-faux", type=int)
    p.add_argument("--puissance", type=int, default=0)
    a = p.parse_args()
    port = Port(a.lien)
    signal.signal(signal.SIGTERM, lambda *x: sys.exit(0))
    print("%s prêt sur %s" % (a.type, a.lien), flush=True)
    try:
        globals()[a.type](port, a, time.time() + a.duree)
    finally:
        port.ferme()


if __name__ == "__main__":
    main()
