package app.langid

// Language and country code tables plus the helpers that normalize locale tags with them.
//
// All tables are stored as whitespace-separated `key=value` strings and parsed once when
// the object is initialized.
object LanguageTags {
  // Three-letter locale code or ISO-639-3 code -> "language-COUNTRY" tag.
  val LOCALE_ALIASES: LinkedHashMap<String, String> =
    parseMappingTable(
      """
      are=ara-EGY ars=ara-SAU arw=ara-ARE ama=hye-ARM bae=eus-ESP bei=ben-IND
      bgb=bul-BGR bhi=bho-IND cah=zho-HKG caa=cat-AND cae=cat-ESP vae=cat-ESP
      hrh=hrv-HRV czc=ces-CZE dad=dan-DNK dub=nld-BEL dun=nld-NLD
      ena=eng-AUS enc=eng-CAN eni=eng-IND ene=eng-IRL enn=eng-NZL ens=eng-SYC
      enz=eng-ZAF eng=eng-GBR enu=eng-USA fai=fas-IRN fif=fin-FIN
      frb=fra-BEL frc=fra-CAN frf=fra-FRA frl=fra-LUX fnc=fra-CHE
      gea=deu-AUT geb=deu-BEL ged=deu-DEU grl=deu-LIE gel=deu-LUX gec=deu-CHE
      grg=ell-GRC hah=hat-HTI hei=heb-ISR hii=hin-IND huh=hun-HUN isi=isl-ISL
      idi=ind-IDN ire=gle-IRL iti=ita-ITA itc=ita-CHE jpj=jpn-JPN kai=kan-IND
      ksi=kas-IND kok=kor-KOR ltl=lit-LTU mli=mal-IND mnc=zho-CHN mnt=zho-TWN
      mai=mar-IND msm=msa-MYS non=nob-NOR nnn=nno-NOR plp=pol-POL
      ptb=por-BRA ptp=por-PRT ror=ron-ROU rur=rus-RUS sic=iii-CHN
      sks=slk-SVK sls=slv-SVN spl=spa-ARG spm=spa-CHL spe=spa-MEX
      spc=spa-COL spu=spa-USA sws=swe-SWE tai=tam-IND tei=tel-IND
      tht=tha-THA trt=tur-TUR uku=ukr-UKR urp=urd-PAK viv=vie-VNM wlg=cym-GBR
      """.trimIndent(),
    )

  // ISO-639-3 -> default country as an ISO-3166 alpha-3 code.
  val ISO3_TO_COUNTRY: LinkedHashMap<String, String> =
    parseMappingTable(
      """
      ara=SAU ben=IND bho=IND bul=BGR cat=ESP ces=CZE cym=GBR dan=DNK
      deu=DEU ell=GRC eng=USA eus=ESP fas=IRN fin=FIN fra=FRA glg=ESP
      gle=IRL guj=IND hat=HTI heb=ISR hin=IND hrv=HRV hun=HUN hye=ARM
      iii=CHN ind=IDN isl=ISL ita=ITA jpn=JPN kan=IND kas=IND kat=GEO
      khm=KHM kor=KOR lit=LTU mal=IND mar=IND msa=MYS nld=NLD nno=NOR
      nob=NOR pan=IND pol=POL por=PRT ron=ROU rus=RUS slk=SVK slv=SVN
      spa=ESP swe=SWE tam=IND tel=IND tha=THA tur=TUR ukr=UKR urd=PAK
      vie=VNM yue=HKG zho=CHN
      """.trimIndent(),
    )

  // ISO-639-1 / ISO-639-2 / colloquial alias -> ISO-639-3. Lets us accept "en", "zh-cn", or
  // full ISO3 codes equally.
  val ISO2_TO_ISO3: LinkedHashMap<String, String> =
    parseMappingTable(
      """
      zh=zho chi=zho zho=zho cmn=zho yue=yue en=eng eng=eng ar=ara ara=ara
      bn=ben ben=ben bg=bul bul=bul ca=cat cat=cat cs=ces ces=ces cz=ces
      cy=cym cym=cym da=dan dan=dan de=deu deu=deu ger=deu el=ell ell=ell
      gre=ell es=spa spa=spa eu=eus eus=eus baq=eus fa=fas fas=fas per=fas
      fi=fin fin=fin fr=fra fra=fra fre=fra gl=glg glg=glg ga=gle gle=gle
      gu=guj guj=guj ht=hat hat=hat he=heb heb=heb iw=heb hi=hin hin=hin
      hr=hrv hrv=hrv sh=hrv hu=hun hun=hun hy=hye hye=hye arm=hye
      id=ind ind=ind in=ind is=isl isl=isl ice=isl it=ita ita=ita
      ja=jpn jpn=jpn jp=jpn ka=kat kat=kat geo=kat km=khm khm=khm
      ko=kor kor=kor kp=kor lt=lit lit=lit ml=mal mal=mal mr=mar mar=mar
      ms=msa msa=msa may=msa nl=nld nld=nld dut=nld nb=nob nob=nob
      no=nob nn=nno nno=nno nor=nob pa=pan pan=pan pl=pol pol=pol
      pt=por por=por ro=ron ron=ron rum=ron mo=ron ru=rus rus=rus
      sk=slk slk=slk slo=slk sl=slv slv=slv sv=swe swe=swe
      ta=tam tam=tam te=tel tel=tel th=tha tha=tha tr=tur tur=tur tt=tur
      uk=ukr ukr=ukr ua=ukr ur=urd urd=urd vi=vie vie=vie
      """.trimIndent(),
    )

  // ISO-3166 alpha-2/alpha-3 country code -> canonical 3-letter alpha-3.
  val COUNTRY_CODES: Map<String, String> =
    buildMap {
      // Both the alpha-2 and alpha-3 forms become keys, so already-canonical codes resolve to
      // themselves.
      for ((k, v) in parseMappingTable(
        """
        AR=ARG AND=AND AT=AUT AU=AUS BE=BEL BG=BGR BR=BRA CA=CAN CH=CHE
        CL=CHL CN=CHN CO=COL CZ=CZE DE=DEU DK=DNK EG=EGY ES=ESP FI=FIN
        FR=FRA GB=GBR UK=GBR GE=GEO GR=GRC HK=HKG HR=HRV HU=HUN ID=IDN
        IE=IRL IL=ISR IN=IND IQ=IRQ IR=IRN IS=ISL IT=ITA JP=JPN KR=KOR
        KP=PRK KH=KHM LI=LIE LT=LTU LU=LUX MY=MYS MX=MEX NO=NOR NZ=NZL
        PK=PAK PE=PER PL=POL PT=PRT RO=ROU RS=SRB RU=RUS SA=SAU SE=SWE
        SG=SGP SI=SVN SK=SVK SY=SYR TH=THA TR=TUR TW=TWN UA=UKR US=USA
        VN=VNM ZA=ZAF
        """.trimIndent(),
      )) {
        put(k, v)
        // For example, "DE" and "DEU" both map to "DEU".
        put(v, v)
      }
    }

  // Splits a locale tag such as "en-us" into an ISO-639-3 language and an alpha-3 country.
  // Returns null when the tag is empty or its language does not resolve to a 3-letter code.
  fun splitLocaleTag(s: String?): Array<String>? {
    // A null or blank tag becomes empty here, so both return null below.
    val norm = s?.trim()?.lowercase().orEmpty()
    if (norm.isEmpty()) return null
    // Only the first dash splits, so "zh-hant-tw" yields the region "hant-tw".
    val ix = norm.indexOf('-')
    val rawLang = if (ix > 0) norm.substring(0, ix) else norm
    val rawRegion = if (ix > 0) norm.substring(ix + 1) else null
    // Codes missing from the table pass through unchanged, so "enu" is then looked up in
    // LOCALE_ALIASES directly.
    val iso3 = ISO2_TO_ISO3[rawLang] ?: rawLang
    // Rejects unknown two-letter codes and anything not three characters long.
    if (iso3.length != 3) return null
    // For example, "en" becomes "eng" and then "eng-GBR".
    val full = LOCALE_ALIASES[iso3] ?: iso3
    val dash = full.indexOf('-')
    val lang = if (dash > 0) full.substring(0, dash) else full
    val region = if (dash > 0) full.substring(dash + 1) else null
    // An explicit region overrides the alias's country. For example, "en-us" gives ["eng", "USA"]
    // while "en" gives ["eng", "GBR"].
    return if (!rawRegion.isNullOrEmpty()) {
      val canon = rawRegion.uppercase()
      // Unknown regions are kept, uppercased.
      arrayOf(lang, COUNTRY_CODES[canon] ?: canon)
    } else {
      // After init, every ISO3_TO_COUNTRY key has an alias, so an empty country only comes from
      // codes in neither table.
      arrayOf(lang, region ?: ISO3_TO_COUNTRY[lang].orEmpty())
    }
  }

  /**
   * Trims and uppercases, then maps alpha-2 to alpha-3. For example, "uk" gives "GBR". Unknown
   * codes come back uppercased.
   */
  fun normalizeCountry(s: String): String {
    val raw = s.trim().uppercase()
    return COUNTRY_CODES[raw] ?: raw
  }

  // Splits `"key=value key2=value2 ..."` into a LinkedHashMap that keeps the declared order.
  // Whitespace runs are treated as separators.
  fun parseMappingTable(raw: String): LinkedHashMap<String, String> {
    val out = LinkedHashMap<String, String>()
    for (tok in raw.trim().split(Regex("\\s+"))) {
      val eq = tok.indexOf('=')
      // A token without '=' maps to itself. A repeated key keeps its last value.
      val key = if (eq < 0) tok else tok.substring(0, eq)
      val value = if (eq < 0) tok else tok.substring(eq + 1)
      out[key] = value
    }
    return out
  }

  // Every ISO-639-3 code with a default country also resolves to a "language-COUNTRY" tag.
  init {
    // This entry is set first, so putIfAbsent below cannot replace it.
    LOCALE_ALIASES["gle"] = "gle-IRL"
    // putIfAbsent keeps the listed aliases. For example, eng stays "eng-GBR" rather than
    // "eng-USA". This block must stay after the table properties, which initialize in declaration
    // order.
    for ((k, v) in ISO3_TO_COUNTRY) LOCALE_ALIASES.putIfAbsent(k, "$k-$v")
  }
}
