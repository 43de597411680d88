/*
 * Holds a fixed table of camera bodies, each with capability facts, setup menu paths, notes and a
 * reference link, and resolves a reported model name to one entry. Four per-brand helper functions
 * build the entries: they fill in text shared by a brand, then pick the protocol, notes and link
 * from each entry's fact or flags. find normalizes the incoming name and every alias, tries an
 * exact alias match, and otherwise takes the longest alias contained in the name. Both find and
 * forBrand follow the order of ALL, so reordering entries can change results.
 */
package com.calsarex.camera.ptp

object CameraModelRegistry {
    /**
     * These are reference pages used as officialUrl values. CANON_R50 is also canon()'s default,
     * so every canon entry except R5 links to it.
     */
    private const val CANON_R50 = "https://cam.start.canon/en/C011/manual/html/UG-08_Network_0020.html"
    private const val CANON_R5 = "https://cam.start.canon/en/C003/manual/html/UG-06_Network_0070.html"
    private const val SONY_A7_IV = "https://helpguide.sony.net/ilc/2110/v1/en/contents/TP1000616544.html"
    private const val SONY_A7_III = "https://helpguide.sony.net/ilc/1720/v1/en/contents/TP0001666502.html"
    private const val SONY_FTP = "https://helpguide.sony.net/di/ftp_2110/v1/en/print.pdf"
    private const val NIKON_Z8 = "https://onlinemanual.nikonimglib.com/z8/en/"
    private const val FUJI_TETHER = "https://fujifilm-dsc.com/en/manual/x-m5/connections/tethere/"

    /**
     * Declaration order breaks ties in find: the first entry with an equal exact alias, or an
     * equally long contained alias, wins.
     */
    val ALL: List<CameraModelCapability> = listOf(
        canon("R5", CapabilityFact.YES, setOf("EOS R5"), CANON_R5),
        canon("R6", CapabilityFact.UNVERIFIED, setOf("EOS R6")),
        canon("R6 II", CapabilityFact.UNVERIFIED, setOf("EOS R6 MARK II", "EOS R6M2")),
        canon("R7", CapabilityFact.NO, setOf("EOS R7")),
        canon("R8", CapabilityFact.NO, setOf("EOS R8")),
        canon("R10", CapabilityFact.NO, setOf("EOS R10")),
        canon("R50", CapabilityFact.NO, setOf("EOS R50")),
        canon("5D IV", CapabilityFact.NO, setOf("EOS 5D MARK IV", "5D MARK IV")),
        canon("90D", CapabilityFact.NO, setOf("EOS 90D")),
        canon("200D", CapabilityFact.NO, setOf("EOS 200D", "REBEL SL2")),
        canon("1500D", CapabilityFact.NO, setOf("EOS 1500D", "REBEL T7", "2000D")),
        sony("A7 III", CapabilityFact.YES, setOf("ILCE-7M3", "A7III"), verified = false),
        sony("A7 IV", CapabilityFact.YES, setOf("ILCE-7M4", "A7IV"), verified = true),
        sony("A7R V", CapabilityFact.YES, setOf("ILCE-7RM5", "A7RV"), verified = false),
        sony("a6400", CapabilityFact.UNVERIFIED, setOf("ILCE-6400"), verified = false),
        sony("a6100", CapabilityFact.UNVERIFIED, setOf("ILCE-6100"), verified = false),
        sony("a6000", CapabilityFact.NO, setOf("ILCE-6000"), verified = false),
        sony("ZV-E10", CapabilityFact.NO, setOf("ZV-E10"), verified = false),
        nikon("Z6", CapabilityFact.NO, aliases = setOf("NIKON Z 6")),
        nikon("Z6 II", CapabilityFact.NO, aliases = setOf("NIKON Z 6_2", "NIKON Z 6 II")),
        nikon("Z8", CapabilityFact.YES, protocol = CameraWifiProtocol.PTP_IP, setOf("NIKON Z 8")),
        nikon("Z50", CapabilityFact.NO, aliases = setOf("NIKON Z 50")),
        nikon("Zfc", CapabilityFact.NO, aliases = setOf("NIKON Z FC")),
        nikon("D750", CapabilityFact.NO, aliases = setOf("NIKON D750")),
        nikon("D850", CapabilityFact.NO, aliases = setOf("NIKON D850")),
        nikon("D5600", CapabilityFact.NO, aliases = setOf("NIKON D5600")),
        fuji("X-T3", aliases = setOf("FUJIFILM X-T3")),
        fuji("X-T4", aliases = setOf("FUJIFILM X-T4")),
        fuji("X-T5", aliases = setOf("FUJIFILM X-T5")),
        fuji("X-S10", fact = CapabilityFact.UNVERIFIED, setOf("FUJIFILM X-S10")),
        fuji("X-S20", fact = CapabilityFact.UNVERIFIED, setOf("FUJIFILM X-S20"))
    )

    /**
     * Puts fact fourth and fixes the next two facts at YES. A fact of YES selects CANON_CCAPI and
     * any other fact selects VENDOR_APP. Only NO switches both notes to the no-FTP text.
     */
    private fun canon(model: String, fact: CapabilityFact, aliases: Set<String> = emptySet(), officialUrl: String = CANON_R50) =
        CameraModelCapability(
            CameraBrand.CANON, model, aliases, fact, CapabilityFact.YES, CapabilityFact.YES,
            "Menu → Set-up → USB connection/app selection → Photo Import/Remote Shooting",
            "Menu → Set-up → USB connection/app selection → Photo Import/Remote Shooting ఎంచుకోండి",
            if (fact == CapabilityFact.YES) CameraWifiProtocol.CANON_CCAPI else CameraWifiProtocol.VENDOR_APP,
            if (fact == CapabilityFact.NO) "This body has no built-in FTP. Use USB; an optional transmitter does not count as built-in FTP." else "Keep a card in the camera while transferring.",
            if (fact == CapabilityFact.NO) "ఈ కెమెరాలో built-in FTP లేదు. USB వాడండి; అదనపు transmitter built-in FTP కాదు." else "ట్రాన్స్‌ఫర్ సమయంలో కెమెరాలో మెమరీ కార్డ్ ఉంచండి.",
            officialUrl
        )

    /**
     * verified sets the fifth and sixth facts to YES or UNVERIFIED. The three listed models get
     * the USB Connection Mode menu path and all others the PC Remote path. "A7 III" always links
     * SONY_A7_III; otherwise verified picks SONY_A7_IV, else SONY_FTP. For example, "A7R V" with
     * verified false gets the newer path and SONY_FTP.
     */
    private fun sony(model: String, fact: CapabilityFact, aliases: Set<String>, verified: Boolean = false) =
        CameraModelCapability(
            CameraBrand.SONY, model, aliases, fact,
            if (verified) CapabilityFact.YES else CapabilityFact.UNVERIFIED,
            if (verified) CapabilityFact.YES else CapabilityFact.UNVERIFIED,
            if (model in setOf("A7 IV", "A7R V", "ZV-E10")) "Menu → Setup → USB → USB Connection Mode → Remote Shooting" else "Menu → Setup → USB Connection → PC Remote",
            if (model in setOf("A7 IV", "A7R V", "ZV-E10")) "Menu → Setup → USB → USB Connection Mode → Remote Shooting ఎంచుకోండి" else "Menu → Setup → USB Connection → PC Remote ఎంచుకోండి",
            CameraWifiProtocol.VENDOR_APP,
            "MTP is for card browsing and may lock shooting. Live CalsaRex capture requires PC Remote/Remote Shooting.",
            "MTP కార్డ్ browse కోసం; షూటింగ్ లాక్ కావచ్చు. Live CalsaRex కోసం PC Remote/Remote Shooting అవసరం.",
            if (model == "A7 III") SONY_A7_III else if (verified) SONY_A7_IV else SONY_FTP
        )

    /**
     * Only the Z8 entry passes a protocol, so every other entry keeps UNVERIFIED. Every entry
     * links NIKON_Z8, and only a fact of NO selects the USB-only notes.
     */
    private fun nikon(model: String, fact: CapabilityFact, protocol: CameraWifiProtocol = CameraWifiProtocol.UNVERIFIED, aliases: Set<String> = emptySet()) =
        CameraModelCapability(
            CameraBrand.NIKON, model, aliases, fact, CapabilityFact.YES, CapabilityFact.YES,
            "Menu → Setup → USB connection → MTP/PTP", "Menu → Setup → USB connection → MTP/PTP ఎంచుకోండి",
            protocol,
            if (fact == CapabilityFact.NO) "Built-in FTP is not documented for this body; use USB." else "Keep Network → Connect to FTP server active during the shoot.",
            if (fact == CapabilityFact.NO) "ఈ కెమెరాకు built-in FTP అధికారికంగా లేదు; USB వాడండి." else "షూట్ సమయంలో Network → Connect to FTP server ఆన్‌లో ఉంచండి.",
            NIKON_Z8
        )

    /**
     * Fixes the fourth fact at NO for every entry and copies fact into the next two, so X-S10 and
     * X-S20 get UNVERIFIED there and the rest get YES.
     */
    private fun fuji(model: String, fact: CapabilityFact = CapabilityFact.YES, aliases: Set<String> = emptySet()) =
        CameraModelCapability(
            CameraBrand.FUJIFILM, model, aliases, CapabilityFact.NO, fact, fact,
            "Menu → Network/USB Setting → Connection Mode → USB Tether Shooting Auto",
            "Menu → Network/USB Setting → Connection Mode → USB Tether Shooting Auto ఎంచుకోండి",
            CameraWifiProtocol.VENDOR_APP,
            "Do not choose USB Card Reader. Fixed tether mode can stop card recording after disconnect; Auto is safer.",
            "USB Card Reader ఎంచుకోవద్దు. Fixed modeలో కేబుల్ తీస్తే కార్డ్‌లో సేవ్ కాకపోవచ్చు; Auto సురక్షితం.",
            FUJI_TETHER
        )

    /**
     * A null name, or one with no ASCII letters or digits, returns null before any matching.
     * Example: "EOS R6 Mark II" normalizes to EOSR6MARKII and matches an alias exactly. "xx eos-r6
     * mark ii" has no exact match, so the longest-first search tries EOSR6MARKII (11 chars) before
     * EOSR6 (5) and still returns R6 II rather than R6.
     */
    fun find(model: String?): CameraModelCapability? {
        val target = model.orEmpty().normalizedModel()
        if (target.isEmpty()) return null
        val matches = ALL.flatMap { candidate ->
            (candidate.aliases + candidate.model).map { alias -> alias.normalizedModel() to candidate }
        }
        // An exact alias match wins; otherwise take the longest alias contained in the name.
        matches.firstOrNull { (alias, _) -> target == alias }?.second?.let { return it }
        // sortedByDescending is stable, so aliases of equal length keep ALL order. A name
        // containing no alias returns null.
        return matches
            .sortedByDescending { (alias, _) -> alias.length }
            .firstOrNull { (alias, _) -> target.contains(alias) }?.second
    }

    /**
     * Uppercasing comes first, so the regex only needs to strip runs of anything outside A–Z and
     * 0–9; spacing, hyphens and case then don't affect matching, and "ilce-7m4" becomes ILCE7M4.
     */
    private fun String.normalizedModel(): String =
        uppercase().replace(Regex("[^A-Z0-9]+"), "")

    /**
     * Keeps ALL order; a brand with no entries gets an empty list.
     */
    fun forBrand(brand: CameraBrand): List<CameraModelCapability> = ALL.filter { it.brand == brand }

    /**
     * CameraBrand.SONY is not listed, so it and any other value fall to else and return null.
     */
    fun officialSiteFor(brand: CameraBrand): String? = when (brand) {
        CameraBrand.CANON -> "https://cam.start.canon/en/"
        CameraBrand.NIKON -> "https://onlinemanual.nikonimglib.com/"
        CameraBrand.FUJIFILM -> "https://fujifilm-dsc.com/en/manual/"
        else -> null
    }
}
