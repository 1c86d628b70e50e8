#!/usr/bin/env python3
"""Writes src/main/assets/SolarData.sqlite, the irradiation asset that SolarDatabaseHelper copies.

Measured climatology can't be had here, so this is a stand-in: for every point of the 5-degree
grid, each month's mean daily extraterrestrial irradiation on a horizontal surface at that
latitude (kWh per square metre and day, on the month's mean day) times a clearness index of 0.5,
and 0.5 throughout clearness_index. Run from the project's root: python3 tools/make_solar_data.py
"""
import math
import os
import sqlite3

PATH = "src/main/assets/SolarData.sqlite"
MONTHS = ["jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"]
MEAN_DAYS = [17, 47, 75, 105, 135, 162, 198, 228, 258, 288, 318, 344]
SOLAR_CONSTANT = 1.367  # kW per square metre
CLEARNESS = 0.5


def extraterrestrial(latitude, day):
    lat = math.radians(latitude)
    decl = math.radians(23.45 * math.sin(2 * math.pi * (284 + day) / 365))
    sunset = math.acos(max(-1.0, min(1.0, -math.tan(lat) * math.tan(decl))))
    return (24 / math.pi * SOLAR_CONSTANT * (1 + 0.033 * math.cos(2 * math.pi * day / 365))
            * (math.cos(lat) * math.cos(decl) * math.sin(sunset) + sunset * math.sin(lat) * math.sin(decl)))


def main():
    if os.path.exists(PATH):
        os.remove(PATH)
    db = sqlite3.connect(PATH)
    columns = ", ".join(m + " REAL" for m in MONTHS)
    marks = ", ".join("?" * (len(MONTHS) + 2))
    for table in ("mad_total_irradiation", "clearness_index"):
        db.execute("CREATE TABLE %s (latitude REAL, longitude REAL, %s)" % (table, columns))
    for latitude in range(-90, 91, 5):
        havg = [max(0.0, CLEARNESS * extraterrestrial(latitude, day)) for day in MEAN_DAYS]
        for longitude in range(-180, 181, 5):
            db.execute("INSERT INTO mad_total_irradiation VALUES (%s)" % marks, [latitude, longitude] + havg)
            db.execute("INSERT INTO clearness_index VALUES (%s)" % marks, [latitude, longitude] + [CLEARNESS] * 12)
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
