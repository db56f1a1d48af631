#!/usr/bin/env python3
"""Serveur bouchon (stub) EvmeNo pour les tests locaux — jamais en production. Écoute sur 127.0.0.1 seulement.

Imite, avec la seule bibliothèque standard :
  - l'hébergement brut de l'export : GET --chemin → octets du fichier --donnees (relu à chaque requête) ;
  - le sous-ensemble PostgREST (Supabase) qu'appelle SupabaseApi.kt, calculé à partir de l'export et de
    deux tables en mémoire (statuts, recherches_sauvegardees), perdues à l'arrêt ;
  - le déclenchement workflow_dispatch de GitHub appelé par GitHubActions.kt.
Usage : python3 stubs/serveur.py [--port 8765] [--donnees annonces.json] [--cle CLE] [--jeton JETON]
        [--depot proprio/depot] [--chemin /donnees/annonces.json]
"""
import argparse, json, math, re, sys, threading, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import unquote, urlsplit

COLONNES = {
    "v_annonces_liste": (
        "id type transaction titre prix prix_precedent prix_baisse_le charges commune localite code_postal latitude "
        "longitude chambres surface peb jardin terrasse animaux meuble date_publication premiere_detection derniere_vue "
        "photos description details agence telephone actif statut note badge_nouveau badge_prix_baisse sources urls"),
    "communes": "nom codes latitude longitude",
    "historique_prix": "annonce_id prix source date",
    "statuts": "annonce_id statut note modifie_le",
    "recherches_sauvegardees": (
        "id nom transaction communes centre_lat centre_lon rayon_km prix_min prix_max types chambres_min surface_min "
        "jardin animaux meuble peb_max sources notifier actif cree_le"),
    "v_etat_sources": (
        "source derniere_collecte derniere_ok bloque erreur nb_trouvees nb_nouvelles derniere_reussite nb_actives"),
}
COLONNES = {table: noms.split() for table, noms in COLONNES.items()}
# Valeurs par défaut des classes Kotlin (Annonce, EtatSource) pour les clés absentes de l'export.
DEFAUTS = {"v_annonces_liste": {"type": "autre", "transaction": "location", "photos": [], "details": {}, "actif": True,
                                "sources": [], "urls": []},
           "v_etat_sources": {"derniere_ok": False, "bloque": False, "nb_trouvees": 0, "nb_nouvelles": 0, "nb_actives": 0}}
# Tables en mémoire : clé primaire, colonnes NOT NULL, défauts calculés à l'insertion.
TABLES = {"statuts": [], "recherches_sauvegardees": []}
CLES = {"statuts": "annonce_id", "recherches_sauvegardees": "id"}
NON_NULS = {"statuts": ("annonce_id", "statut", "modifie_le"),
            "recherches_sauvegardees": ("id", "nom", "notifier", "actif", "cree_le")}
DEFAUTS_INSERTION = {"statuts": {"modifie_le": lambda: horodatage()},
                     "recherches_sauvegardees": {"id": lambda: str(uuid.uuid4()), "cree_le": lambda: horodatage(),
                                                 "notifier": lambda: True, "actif": lambda: True}}
VERROU = threading.Lock()
DERNIER_HORODATAGE = [datetime.min.replace(tzinfo=timezone.utc)]
COMPARAISONS = {"eq": lambda c: c == 0, "neq": lambda c: c != 0, "gt": lambda c: c > 0,
                "gte": lambda c: c >= 0, "lt": lambda c: c < 0, "lte": lambda c: c <= 0}
TYPES_SQL = {bool: "boolean", int: "integer", float: "double precision", str: "text"}
RE_GITHUB = re.compile(r"/repos/([^/]+)/([^/]+)/actions/workflows/([^/]+)/dispatches")


class ErreurRequete(Exception):
    def __init__(self, statut, corps):
        super().__init__(statut)
        self.statut, self.corps = statut, corps

def erreur_pg(statut, code, message):
    return ErreurRequete(statut, {"code": code, "details": None, "hint": None, "message": message})

def horodatage():
    """Instant actuel (UTC, microsecondes), strictement croissant d'un appel à l'autre ; sous VERROU."""
    t = max(datetime.now(timezone.utc), DERNIER_HORODATAGE[0] + timedelta(microseconds=1))
    DERNIER_HORODATAGE[0] = t
    return t.isoformat(timespec="microseconds")

def instant(texte):
    """Horodatage ISO 8601 → datetime avec fuseau (UTC s'il manque) ; None si ce n'en est pas un."""
    if not isinstance(texte, str) or not re.match(r"\d{4}-\d\d-\d\d", texte.strip()):
        return None
    texte = re.sub(r"[zZ]$", "+00:00", texte.strip())
    texte = re.sub(r"\.(\d+)", lambda m: "." + m.group(1)[:6].ljust(6, "0"), texte)  # Instant Kotlin : jusqu'à 9 chiffres
    try:
        d = datetime.fromisoformat(texte)
    except ValueError:
        return None
    return d if d.tzinfo else d.replace(tzinfo=timezone.utc)

def distance_km(lat1, lon1, lat2, lon2):
    """Distance orthodromique (Haversine, R = 6371 km), comme distanceKm côté Kotlin."""
    dlat, dlon = math.radians(lat2 - lat1), math.radians(lon2 - lon1)
    a = math.sin(dlat / 2) ** 2 + math.cos(math.radians(lat1)) * math.cos(math.radians(lat2)) * math.sin(dlon / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(a))

# ---------- Requêtes PostgREST : filtres, tri, limite, select ----------

def decouper(texte):
    """Découpe aux virgules de premier niveau (hors "guillemets", parenthèses et accolades)."""
    morceaux, courant, profondeur, guillemets, echappe = [], "", 0, False, False
    for c in texte:
        if echappe:
            echappe = False
        elif guillemets and c == "\\":
            echappe = True
        elif c == '"':
            guillemets = not guillemets
        elif not guillemets and c in "({)}":
            profondeur += 1 if c in "({" else -1
        elif not guillemets and profondeur == 0 and c == ",":
            morceaux, courant = morceaux + [courant], ""
            continue
        courant += c
    if guillemets or profondeur:
        raise erreur_pg(400, "PGRST100", f"failed to parse filter: guillemets/parenthèses non fermés : {texte}")
    return morceaux + [courant]

def dequoter(item):
    item = item.strip()
    return re.sub(r"\\(.)", r"\1", item[1:-1]) if len(item) >= 2 and item[0] == item[-1] == '"' else item

def liste_valeurs(texte, ouvrant, fermant):
    """« (a,"b, c") » ou « {a,b} » → liste de valeurs texte."""
    if len(texte) < 2 or texte[0] != ouvrant or texte[-1] != fermant:
        raise erreur_pg(400, "PGRST100", f"failed to parse filter: liste {ouvrant}…{fermant} attendue : {texte}")
    return [dequoter(i) for i in decouper(texte[1:-1])] if texte[1:-1].strip() else []

def comparer(v, texte):
    """-1, 0 ou 1 entre la valeur (non nulle) d'une colonne et une valeur texte de la requête, typée comme la colonne."""
    convertir = {bool: lambda t: {"true": True, "t": True, "false": False, "f": False}[t.lower()], int: float, float: float}
    try:
        x = convertir.get(type(v), str)(texte)
    except (KeyError, ValueError):
        raise erreur_pg(400, "22P02", f'invalid input syntax for type {TYPES_SQL[type(v)]}: "{texte}"') from None
    if isinstance(v, (list, dict)):
        raise erreur_pg(400, "42883", f"operator does not exist: {type(v).__name__} = text")
    if isinstance(v, str) and instant(v) and instant(x):  # deux horodatages : comparés comme instants
        v, x = instant(v), instant(x)
    return (v > x) - (v < x)

def test_colonne(table, col, texte, dans_arbre=False):
    """« col=[not.]op.valeur » (ou « col.op.valeur » dans and/or) → fonction ligne → bool."""
    if col not in COLONNES[table]:
        raise erreur_pg(400, "42703", f"column {table}.{col} does not exist")
    nier = texte.startswith("not.")
    op, point, val = texte[4 if nier else 0:].partition(".")
    if not point:
        raise erreur_pg(400, "PGRST100", f'failed to parse filter ({texte}) sur la colonne « {col} »')
    if dans_arbre and op not in ("in", "ov", "cs", "cd"):
        val = dequoter(val)
    if op == "is":
        cibles = {"null": None, "unknown": None, "true": True, "false": False}
        if val.lower() not in cibles:
            raise erreur_pg(400, "PGRST100", f"failed to parse filter (is.{val})")
        return lambda l: (l.get(col) is cibles[val.lower()]) != nier
    if op in COMPARAISONS:
        f = lambda v: COMPARAISONS[op](comparer(v, val))
    elif op == "in":
        items = liste_valeurs(val, "(", ")")
        f = lambda v: any(comparer(v, i) == 0 for i in items)
    elif op in ("ov", "cs", "cd"):  # tableaux : chevauchement, contient, contenu dans
        items = set(liste_valeurs(val, "{", "}"))
        f = {"ov": lambda v: bool(set(v) & items), "cs": lambda v: items <= set(v), "cd": lambda v: set(v) <= items}[op]
    else:
        raise erreur_pg(400, "PGRST100", f"failed to parse filter ({texte}) : opérateur « {op} » inconnu")
    # Sémantique SQL : une colonne NULL ne satisfait ni la comparaison ni sa négation.
    return lambda l: l.get(col) is not None and f(l[col]) != nier

def condition(table, texte):
    """« and(…) », « or(…) », « not.or(…) », imbricables, ou « col.op.valeur » → fonction ligne → bool."""
    nier = texte.startswith("not.")
    m = re.fullmatch(r"(and|or)\((.*)\)", texte[4 if nier else 0:], re.S)
    if m:
        enfants = [condition(table, t.strip()) for t in decouper(m.group(2))]
        combiner = all if m.group(1) == "and" else any
        return lambda l: combiner(e(l) for e in enfants) != nier
    col, point, reste = texte.partition(".")
    if not point:
        raise erreur_pg(400, "PGRST100", f"failed to parse logic tree ({texte})")
    return test_colonne(table, col, reste, dans_arbre=True)

def trier(table, lignes, ordre):
    """« col[.asc|.desc][.nullsfirst|.nullslast],… » ; par défaut NULL en dernier en asc, en premier en desc."""
    for terme in reversed(ordre.split(",")):
        col, *options = terme.strip().split(".")
        if col not in COLONNES[table]:
            raise erreur_pg(400, "42703", f"column {table}.{col} does not exist")
        if not set(options) <= {"asc", "desc", "nullsfirst", "nullslast"} or {"asc", "desc"} <= set(options):
            raise erreur_pg(400, "PGRST100", f"failed to parse order ({terme})")
        desc = "desc" in options
        cle = lambda l: (0, instant(l[col])) if instant(l[col]) else (1, l[col])
        nuls = [l for l in lignes if l.get(col) is None]
        valeurs = sorted((l for l in lignes if l.get(col) is not None), key=cle, reverse=desc)
        lignes = nuls + valeurs if "nullsfirst" in options or (desc and "nullslast" not in options) else valeurs + nuls
    return lignes

def entier(texte, nom):
    if not texte.isdigit():
        raise erreur_pg(400, "PGRST100", f"failed to parse {nom} ({texte})")
    return int(texte)

def interroger(table, lignes, params, projeter=True):
    """Filtres, tri, offset/limit puis select : la mécanique commune à toutes les tables et à la RPC."""
    tests, ordre, select, limite, decalage = [], None, "*", None, 0
    for cle, val in params:
        if cle == "select":
            select = val
        elif cle == "order":
            ordre = val
        elif cle in ("limit", "offset"):
            limite, decalage = (entier(val, cle), decalage) if cle == "limit" else (limite, entier(val, cle))
        elif cle in ("and", "or", "not.and", "not.or"):
            tests.append(condition(table, cle + val))
        elif cle not in ("on_conflict", "columns"):
            tests.append(test_colonne(table, cle, val))
    lignes = [l for l in lignes if all(t(l) for t in tests)]
    try:
        lignes = trier(table, lignes, ordre) if ordre else lignes
    except TypeError:
        raise erreur_pg(400, "42883", f"could not identify an ordering operator ({ordre})") from None
    lignes = lignes[decalage:None if limite is None else decalage + limite]
    return projection(table, lignes, select) if projeter else lignes

def projection(table, lignes, select):
    noms = [n for s in select.split(",") for n in (COLONNES[table] if s.strip() == "*" else [s.strip()])]
    for nom in noms:
        if nom not in COLONNES[table]:
            raise erreur_pg(400, "42703", f"column {table}.{nom} does not exist")
    return [{n: l.get(n) for n in noms} for l in lignes]

# ---------- Données : export + tables en mémoire (sous VERROU) ----------

def lignes_de(table, export):
    """Lignes d'une table ou vue ; celles des tables en mémoire sont les objets stockés (PATCH les modifie)."""
    if table in TABLES:
        return list(TABLES[table])
    if table == "historique_prix":
        return [{"annonce_id": a.get("id"), "prix": h.get("prix"), "source": h.get("source"), "date": h.get("date")}
                for a in export.get("annonces") or [] for h in a.get("historique_prix") or []]
    cle_export = {"communes": "communes", "v_etat_sources": "sources", "v_annonces_liste": "annonces"}[table]
    lignes = [{c: x.get(c, DEFAUTS.get(table, {}).get(c)) for c in COLONNES[table]} for x in export.get(cle_export) or []]
    if table == "v_annonces_liste":  # comme DepotLocal.enrichir : statut perso, note, badges calculés maintenant
        statuts, maintenant = {s["annonce_id"]: s for s in TABLES["statuts"]}, datetime.now(timezone.utc)
        for ligne in lignes:
            s = statuts.get(ligne["id"], {})
            ligne["statut"], ligne["note"] = s.get("statut") or "nouveau", s.get("note")
            detection, baisse = instant(ligne["premiere_detection"]), instant(ligne["prix_baisse_le"])
            ligne["badge_nouveau"] = (ligne["statut"] == "nouveau" and detection is not None
                                      and maintenant - detection < timedelta(hours=48))
            ligne["badge_prix_baisse"] = baisse is not None and maintenant - baisse < timedelta(days=7)
    return lignes

def inserer(table, rangs, prefer):
    """INSERT, ou upsert sur la clé primaire avec resolution=merge-duplicates|ignore-duplicates ; tout ou rien."""
    cle, ecrites, sauvegarde = CLES[table], [], [dict(l) for l in TABLES[table]]
    try:
        for rang in rangs:
            if not isinstance(rang, dict):
                raise erreur_pg(400, "PGRST102", "Empty or invalid json (objet attendu)")
            for col in rang:
                if col not in COLONNES[table]:
                    raise erreur_pg(400, "PGRST204", f"Could not find the '{col}' column of '{table}' in the schema cache")
            existante = next((l for l in TABLES[table] if rang.get(cle) is not None and l[cle] == rang[cle]), None)
            if existante is not None and "resolution=ignore-duplicates" in prefer:
                continue
            if existante is not None:
                if "resolution=merge-duplicates" not in prefer:
                    raise erreur_pg(409, "23505", f'duplicate key value violates unique constraint "{table}_pkey"')
                existante.update(rang)  # comme PostgREST : seules les colonnes envoyées sont mises à jour
                ecrites.append(existante)
                continue
            ligne = {c: None for c in COLONNES[table]}
            ligne.update({c: f() for c, f in DEFAUTS_INSERTION[table].items() if rang.get(c) is None})
            ligne.update({c: v for c, v in rang.items() if v is not None or c not in DEFAUTS_INSERTION[table]})
            for c in NON_NULS[table]:
                if ligne[c] is None:
                    raise erreur_pg(400, "23502",
                                    f'null value in column "{c}" of relation "{table}" violates not-null constraint')
            TABLES[table].append(ligne)
            ecrites.append(ligne)
    except ErreurRequete:
        TABLES[table][:] = sauvegarde
        raise
    return ecrites

# ---------- HTTP ----------

class Gestionnaire(BaseHTTPRequestHandler):
    server_version = "EvmeNoBouchon/1.0"

    def do_GET(self): self.traiter()
    do_POST = do_PATCH = do_DELETE = do_GET

    def log_message(self, format, *args):
        sys.stderr.write(f"[bouchon] {format % args}\n")

    def repondre(self, statut, corps=None, entetes=()):
        octets = corps if corps is None or isinstance(corps, bytes) else json.dumps(corps, ensure_ascii=False).encode()
        self.send_response(statut)
        if octets is not None:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        for nom, valeur in entetes:
            self.send_header(nom, valeur)
        if statut != 204:
            self.send_header("Content-Length", str(len(octets or b"")))
        self.end_headers()
        self.wfile.write(octets or b"")

    def corps_json(self):
        brut = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(brut.decode("utf-8")) if brut.strip() else None
        except ValueError:  # UnicodeDecodeError et JSONDecodeError compris
            raise erreur_pg(400, "PGRST102", "Empty or invalid json") from None

    def traiter(self):
        conf, url = self.server.conf, urlsplit(self.path)
        # Décodage %XX sans transformer « + » en espace (fuseaux horaires des horodatages).
        params = [(unquote(k), unquote(v)) for k, _, v in (p.partition("=") for p in url.query.split("&") if p)]
        try:
            if self.command == "GET" and url.path == conf.chemin:
                return self.repondre(200, Path(conf.donnees).read_bytes())
            if url.path.startswith("/rest/v1/"):
                return self.postgrest(url.path[len("/rest/v1/"):], params)
            if RE_GITHUB.fullmatch(url.path) and self.command == "POST":
                return self.github(*RE_GITHUB.fullmatch(url.path).groups())
            self.repondre(404, {"message": "Not Found"})
        except ErreurRequete as e:
            self.repondre(e.statut, e.corps)
        except FileNotFoundError:
            self.repondre(404, {"message": f"Fichier de données introuvable : {conf.donnees}"})
        except (OSError, ValueError) as e:
            self.repondre(500, {"message": f"Export illisible : {e}"})

    def postgrest(self, ressource, params):
        cle, methode, prefer = self.server.conf.cle, self.command, self.headers.get("Prefer", "")
        if self.headers.get("apikey") != cle or self.headers.get("Authorization") != f"Bearer {cle}":
            raise ErreurRequete(401, {"message": "Invalid API key",
                                      "hint": "Double check your Supabase `anon` or `service_role` API key."})
        export = json.loads(Path(self.server.conf.donnees).read_text(encoding="utf-8"))
        with VERROU:
            if ressource == "rpc/annonces_dans_rayon" and methode == "POST":
                corps = self.corps_json()
                if not isinstance(corps, dict) or set(corps) != {"lat", "lon", "km"}:
                    raise erreur_pg(404, "PGRST202", "Could not find the function annonces_dans_rayon(km, lat, lon)")
                try:
                    lat, lon, km = (float(corps[k]) for k in ("lat", "lon", "km"))
                except (TypeError, ValueError):
                    raise erreur_pg(400, "22P02", "invalid input syntax for type double precision") from None
                lignes = [l for l in lignes_de("v_annonces_liste", export) if l["latitude"] is not None
                          and l["longitude"] is not None and distance_km(lat, lon, l["latitude"], l["longitude"]) <= km]
                return self.repondre(200, interroger("v_annonces_liste", lignes, params))
            if ressource.startswith("rpc/"):
                raise erreur_pg(404, "PGRST202", f"Could not find the function public.{ressource[4:]}")
            if ressource not in COLONNES:
                raise erreur_pg(404, "42P01", f'relation "public.{ressource}" does not exist')
            if methode == "GET":
                lignes = interroger(ressource, lignes_de(ressource, export), params)
                return self.repondre(200, lignes, [("Content-Range", f"0-{len(lignes) - 1}/*" if lignes else "*/*")])
            if ressource not in TABLES:
                raise erreur_pg(405, "PGRST101", f"{ressource} est en lecture seule dans ce bouchon")
            if methode == "POST":
                corps = self.corps_json()
                ecrites, statut = inserer(ressource, corps if isinstance(corps, list) else [corps], prefer), 201
            else:
                ecrites, statut = interroger(ressource, lignes_de(ressource, export), params, projeter=False), 204
                if methode == "PATCH":
                    corps = self.corps_json()
                    if not isinstance(corps, dict) or any(c not in COLONNES[ressource] for c in corps):
                        raise erreur_pg(400, "PGRST204", f"corps PATCH invalide ou colonne inconnue de {ressource}")
                    for ligne in ecrites:
                        ligne.update(corps)
                else:
                    TABLES[ressource][:] = [l for l in TABLES[ressource] if all(l is not e for e in ecrites)]
            if "return=representation" in prefer:
                select = next((v for k, v in params if k == "select"), "*")
                return self.repondre(201 if statut == 201 else 200, projection(ressource, ecrites, select))
            return self.repondre(statut)

    def github(self, proprio, depot, flux):
        conf, doc = self.server.conf, "https://docs.github.com/rest"
        if self.headers.get("Authorization") != f"Bearer {conf.jeton}":
            raise ErreurRequete(401, {"message": "Bad credentials", "documentation_url": doc, "status": "401"})
        if f"{proprio}/{depot}" != conf.depot or flux != "collecte.yml":
            raise ErreurRequete(404, {"message": "Not Found", "documentation_url": doc, "status": "404"})
        try:
            corps = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            corps = None
        if not isinstance(corps, dict) or not isinstance(corps.get("ref"), str):
            raise ErreurRequete(422, {"message": "Invalid request.\n\n\"ref\" wasn't supplied.",
                                      "documentation_url": doc, "status": "422"})
        sys.stderr.write(f"[bouchon] collecte demandée : {proprio}/{depot} {flux} sur {corps['ref']}\n")
        self.repondre(204)

class Serveur(ThreadingHTTPServer):
    request_queue_size = 64  # file d'attente plus longue que le défaut (5) pour les rafales de requêtes

def main():
    args = argparse.ArgumentParser(description="Serveur bouchon EvmeNo (export brut, PostgREST, GitHub) sur 127.0.0.1.")
    args.add_argument("--port", type=int, default=8765, help="port d'écoute (0 : un port libre)")
    args.add_argument("--donnees", default=str(Path(__file__).resolve().with_name("annonces.json")),
                      help="export JSON servi (défaut : annonces.json à côté du script)")
    args.add_argument("--cle", default="cle-anon-de-test-evmeno-stub", help="clé anon Supabase attendue")
    args.add_argument("--jeton", default="jeton-de-test", help="jeton GitHub attendu")
    args.add_argument("--depot", default="exemple-utilisateur/EvmeNo", help="dépôt GitHub « propriétaire/nom »")
    args.add_argument("--chemin", default="/donnees/annonces.json", help="chemin HTTP de l'export brut")
    conf = args.parse_args()
    serveur = Serveur(("127.0.0.1", conf.port), Gestionnaire)
    serveur.conf = conf
    print(f"Bouchon EvmeNo à l'écoute sur http://127.0.0.1:{serveur.server_address[1]}/ "
          f"(export {conf.chemin} ← {conf.donnees})", flush=True)
    try:
        serveur.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        serveur.server_close()

if __name__ == "__main__":
    main()
