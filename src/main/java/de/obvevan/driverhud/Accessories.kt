/*
 * Holds a fixed, ordered list of two accessory entries, each pairing German display text, a price
 * hint, a badge and a bundled drawable with an Amazon product link. Every link carries the shared
 * TAG value as its tag query parameter.
 */
package de.obvevan.driverhud

object Accessories {

    const val TAG = "example-21"

    /**
     * The product code becomes the dp path segment, and TAG is appended as the tag query
     * parameter.
     */
    private fun amazon(asin: String) = "https://www.amazon.de/dp/$asin?tag=$TAG"
    /**
     * Spaces become '+', so "obd adapter" yields k=obd+adapter; no other character is encoded.
     */
    private fun amazonSearch(q: String) =
        "https://www.amazon.de/s?k=" + q.replace(" ", "+") + "&tag=$TAG"

    /**
     * The list is built once, on first access to the object, and keeps the written order.
     */
    val all: List<Accessory> = listOf(
        Accessory(
            title = "Vgate iCar Pro · Bluetooth (BLE)",
            descDe = "Budget-Einstieg: läuft mit Fahrwise, deckt das komplette Standard-OBD ab (Live-Werte, Fehlercodes, Gebrauchtwagen-Check). Auto-Sleep schont die Batterie. 4,3 ★ bei über 5.000 Bewertungen.",
            priceHint = "ca. 27 €",
            badge = "Budget · Standard-OBD",
            url = amazon("B071D8SYXN"),
            imageRes = R.drawable.accessory_vgate,
        ),
        Accessory(
            title = "OBDLink CX · Bluetooth 5.1 (STN)",
            descDe = "Für die große Lösung: echter STN-Chip statt ELM-Klon → zuverlässiges Multi-Frame-UDS. Erst damit greifen die erweiterten Werte und die Steuergerät-Auslese der Service-DB stabil. Sehr klein, BLE 5.1, läuft mit jeder App und allen OBD2-Autos (die Amazon-Listung hebt BMW/Mini hervor, der Adapter kann aber alle Marken).",
            priceHint = "ca. 100 €",
            badge = "Empfohlen · große Lösung",
            url = amazon("B08NFLL3NT"),
            imageRes = R.drawable.accessory_obdlink_cx,
        ),
    )
}
