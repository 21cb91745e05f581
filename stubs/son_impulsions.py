#!/usr/bin/env python3
# Stand-in for the sound card's input (no microphone or meter here): writes the raw 8 kHz, 8-bit, mono sample file that ALSA's default device reads (see README), a burst per pulse time.
"""Usage: son_impulsions.py FILE T1 T2 ... (pulse times in ms from the start)
   [--amplitude 100] [--duree 80] (burst height, 0-127, and length in samples) [--fond 0] (the samples between bursts, -128-127)
A second of silence closes the file: ALSA repeats its last buffer once the file is read."""
import argparse

p = argparse.ArgumentParser()
p.add_argument("fichier")
p.add_argument("temps", type=float, nargs="+")
p.add_argument("--amplitude", type=int, default=100)
p.add_argument("--duree", type=int, default=80)
p.add_argument("--fond", type=int, default=0)
a = p.parse_args()

echantillons = bytearray([a.fond & 0xFF]) * (int(max(a.temps) * 8) + a.duree + 8000)
for t in a.temps:
    debut = int(t * 8)
    echantillons[debut:debut + a.duree] = bytes([a.amplitude]) * a.duree
with open(a.fichier, "wb") as f:
    f.write(echantillons)
