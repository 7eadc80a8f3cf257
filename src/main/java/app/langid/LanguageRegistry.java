/*
 * Builds, once at class load, a fixed table from ISO 639-3 codes to per-script tables of mark and
 * punctuation names keyed by decimal code point. Three pair arrays, one each for Arabic-script,
 * Hebrew and Devanagari, are each passed to u1.y_2.A and the result kept as a Map. A sixteen-slot
 * array then pairs each language code with one of those three maps, and that array goes through
 * u1.y_2.A again to give markNamesByLanguage. Nothing is read from outside, so the content is the
 * same on every run.
 */
package app.langid;

import java.util.Map;

public abstract class LanguageRegistry {
    /**
     * Three public constants fixed at null; nothing in this class reads or writes them.
     */
    public static final Object reservedFirst = null;
    public static final Object reservedSecond = null;
    public static final Object reservedThird = null;
    // Names of combining marks and punctuation by code point, keyed by ISO 639-3 language code
    public static final Object markNamesByLanguage;

    static {
        // Sized to exactly 16 because slots 0 to 15 are each filled below; a smaller size would
        // throw during static init and make the class unusable, while a larger one would pass null
        // slots on to u1.y_2.A.
        t1.f_2[] languages = new t1.f_2[16];
        // Sixteen code point and name pairs: 1611 to 1621 in a run, then 1648, 1548, 1563, 1567
        // and 1748 out of numeric order. Keys 1620 and 1621 carry the same name string.
        t1.f_2[] arabicMarks = new t1.f_2[]{
                new t1.f_2(1611, "\u0641\u064e\u062a\u0652\u062d\u064e\u062a\u064e\u0627\u0646"),
                new t1.f_2(1612, "\u062f\u064e\u0627\u0645\u064e\u062a\u064e\u0627\u0646"),
                new t1.f_2(1613, "\u0643\u064e\u0633\u0652\u0631\u064e\u062a\u064e\u0627\u0646"),
                new t1.f_2(1614, "\u0641\u064e\u062a\u0652\u062d\u064e\u0629"),
                new t1.f_2(1615, "\u0636\u064e\u0645\u064e\u0651\u0629"),
                new t1.f_2(1616, "\u0643\u064e\u0633\u0652\u0631\u064e\u0629"),
                new t1.f_2(1617, "\u0634\u064e\u062f\u064e\u0651\u0629"),
                new t1.f_2(1618, "\u0633\u064f\u0643\u064f\u0648\u0646"),
                new t1.f_2(1619, "\u0645\u064e\u062f\u064e\u0651\u0629"),
                new t1.f_2(1620, "\u0647\u064e\u0645\u0652\u0632\u064e\u0629"),
                new t1.f_2(1621, "\u0647\u064e\u0645\u0652\u0632\u064e\u0629"),
                new t1.f_2(1648,
                        "\u0623\u064e\u0644\u0650\u0641 \u062e\u064e\u0627\u0646\u0650\u062c\u0650\u064a\u064e\u0651\u0629"),
                new t1.f_2(1548, "\u0641\u064e\u0627\u0635\u0650\u0644\u064e\u0629"),
                new t1.f_2(1563,
                        "\u0641\u064e\u0627\u0635\u0650\u0644\u064e\u0629 \u0645\u064e\u0646\u0652\u0642\u064f\u0648\u0637\u064e\u0629"),
                new t1.f_2(1567,
                        "\u0639\u064e\u0644\u064e\u0627\u0645\u064e\u0629 \u0627\u064e\u0644\u0650\u0633\u0652\u062a\u0650\u0641\u0652\u0647\u064e\u0627\u0645"),
                new t1.f_2(1748, "\u0646\u064f\u0642\u0652\u0637\u064e\u0629")
        };
        // Built before the language slots because eleven of them refer to this one map.
        Map arabicNames = u1.y_2.A(arabicMarks);
        // Twenty-six pairs: the run 1456 to 1479 plus 1523 and 1524. Several keys share a name
        // string, for example 1465 and 1466.
        t1.f_2[] hebrewMarks = new t1.f_2[]{
                new t1.f_2(1456, "\u05e9\u05b0\u05c1\u05d5\u05b8\u05d0 \u05e0\u05b8\u05d7"),
                new t1.f_2(1457, "\u05d7\u05b2\u05d8\u05b7\u05e3 \u05e4\u05b7\u05bc\u05ea\u05b7\u05d7"),
                new t1.f_2(1458, "\u05d7\u05b2\u05d8\u05b7\u05e3 \u05e7\u05b8\u05de\u05b8\u05e5"),
                new t1.f_2(1459, "\u05d7\u05b2\u05d8\u05b7\u05e3 \u05e1\u05b6\u05d2\u05d5\u05b9\u05dc"),
                new t1.f_2(1460, "\u05d7\u05b4\u05d9\u05e8\u05b4\u05d9\u05e7"),
                new t1.f_2(1461, "\u05e6\u05b5\u05d9\u05e8\u05b5\u05d4"),
                new t1.f_2(1462, "\u05e1\u05b6\u05d2\u05d5\u05b9\u05dc"),
                new t1.f_2(1463, "\u05e4\u05b7\u05bc\u05ea\u05b7\u05d7"),
                new t1.f_2(1464, "\u05e7\u05b8\u05de\u05b8\u05e5"),
                new t1.f_2(1465, "\u05d7\u05d5\u05b9\u05dc\u05b7\u05dd"),
                new t1.f_2(1466, "\u05d7\u05d5\u05b9\u05dc\u05b7\u05dd"),
                new t1.f_2(1467, "\u05e7\u05bb\u05d1\u05bc\u05d5\u05bc\u05e5"),
                new t1.f_2(1468, "\u05d3\u05b8\u05bc\u05d2\u05b5\u05e9\u05c1"),
                new t1.f_2(1469, "\u05de\u05b0\u05ea\u05b4\u05d9\u05d2"),
                new t1.f_2(1470, "\u05de\u05b7\u05e7\u05b8\u05bc\u05e3"),
                new t1.f_2(1471, "\u05e8\u05b8\u05e4\u05b5\u05d4"),
                new t1.f_2(1472, "\u05e4\u05b7\u05bc\u05e1\u05b5\u05bc\u05e7"),
                new t1.f_2(1473, "\u05e9\u05b4\u05c1\u05d9\u05df \u05d9\u05b8\u05de\u05b4\u05d9\u05df"),
                new t1.f_2(1474, "\u05e9\u05b4\u05c2\u05d9\u05df \u05e9\u05b0\u05c2\u05de\u05b9\u05d0\u05dc"),
                new t1.f_2(1475, "\u05e1\u05d5\u05b9\u05e3 \u05e4\u05b8\u05bc\u05e1\u05d5\u05bc\u05e7"),
                new t1.f_2(1476,
                        "\u05de\u05b7\u05e8\u05b0\u05db\u05b8\u05bc\u05d0 \u05e2\u05b4\u05dc\u05b0\u05d9\u05d5\u05b9\u05df"),
                new t1.f_2(1477,
                        "\u05de\u05b7\u05e8\u05b0\u05db\u05b8\u05bc\u05d0 \u05ea\u05b7\u05bc\u05d7\u05b0\u05ea\u05bc\u05d5\u05b9\u05df"),
                new t1.f_2(1478,
                        "\u05d2\u05b5\u05bc\u05e8\u05b5\u05e9\u05c1 \u05d9\u05b8\u05de\u05b4\u05d9\u05df"),
                new t1.f_2(1479, "\u05e7\u05b7\u05de\u05b8\u05bc\u05e5 \u05e7\u05b8\u05d8\u05b8\u05df"),
                new t1.f_2(1523, "\u05d2\u05b5\u05bc\u05e8\u05b5\u05e9\u05c1"),
                new t1.f_2(1524, "\u05d2\u05b5\u05bc\u05e8\u05b0\u05e9\u05b7\u05c1\u05d9\u05b4\u05dd")
        };
        // Kept in a local so this single map can be stored under the heb slot below.
        Map hebrewNames = u1.y_2.A(hebrewMarks);
        // Thirty-one pairs in the ranges 2304 to 2307, 2362 to 2364, 2366 to 2381, 2385 to 2388
        // and 2402 to 2405; 2365 and 2382 to 2384 have no entry. Repeated names occur, e.g. 2373,
        // 2374 and 2375 share one string, as do 2362 and 2363.
        t1.f_2[] devanagariMarks = new t1.f_2[]{
                new t1.f_2(2304,
                        "\u091a\u0902\u0926\u094d\u0930\u092c\u093f\u0902\u0926\u0941 \u0926\u094b\u0939\u0930\u093e"),
                new t1.f_2(2305, "\u091a\u0902\u0926\u094d\u0930\u092c\u093f\u0902\u0926\u0941"),
                new t1.f_2(2306, "\u0905\u0928\u0941\u0938\u094d\u0935\u093e\u0930"),
                new t1.f_2(2307, "\u0935\u093f\u0938\u0930\u094d\u0917"),
                new t1.f_2(2362, "\u0935\u093f\u0930\u093e\u092e"),
                new t1.f_2(2363, "\u0935\u093f\u0930\u093e\u092e"),
                new t1.f_2(2364, "\u0928\u0941\u0915\u093c\u0924\u093e"),
                new t1.f_2(2366, "\u092e\u093e\u0924\u094d\u0930\u093e \u0906"),
                new t1.f_2(2367, "\u092e\u093e\u0924\u094d\u0930\u093e \u0907"),
                new t1.f_2(2368, "\u092e\u093e\u0924\u094d\u0930\u093e \u0908"),
                new t1.f_2(2369, "\u092e\u093e\u0924\u094d\u0930\u093e \u0909"),
                new t1.f_2(2370, "\u092e\u093e\u0924\u094d\u0930\u093e \u090a"),
                new t1.f_2(2371, "\u092e\u093e\u0924\u094d\u0930\u093e \u090b"),
                new t1.f_2(2372, "\u092e\u093e\u0924\u094d\u0930\u093e \u0960"),
                new t1.f_2(2373, "\u092e\u093e\u0924\u094d\u0930\u093e \u090f"),
                new t1.f_2(2374, "\u092e\u093e\u0924\u094d\u0930\u093e \u090f"),
                new t1.f_2(2375, "\u092e\u093e\u0924\u094d\u0930\u093e \u090f"),
                new t1.f_2(2376, "\u092e\u093e\u0924\u094d\u0930\u093e \u0910"),
                new t1.f_2(2377, "\u092e\u093e\u0924\u094d\u0930\u093e \u0914"),
                new t1.f_2(2378, "\u092e\u093e\u0924\u094d\u0930\u093e \u0914"),
                new t1.f_2(2379, "\u092e\u093e\u0924\u094d\u0930\u093e \u0914"),
                new t1.f_2(2380, "\u092e\u093e\u0924\u094d\u0930\u093e \u0914"),
                new t1.f_2(2381, "\u0939\u0932\u0902\u0924"),
                new t1.f_2(2385, "\u0909\u0926\u093e\u0924\u094d\u0924"),
                new t1.f_2(2386, "\u0905\u0928\u0941\u0926\u093e\u0924\u094d\u0924"),
                new t1.f_2(2387, "\u0917\u094d\u0930\u0935 \u0905\u0915\u094d\u0937\u0930"),
                new t1.f_2(2388, "\u090f\u0915\u094d\u092f\u0942\u091f \u0905\u0915\u094d\u0937\u0930"),
                new t1.f_2(2402, "\u092e\u093e\u0924\u094d\u0930\u093e \u090b"),
                new t1.f_2(2403, "\u092e\u093e\u0924\u094d\u0930\u093e \u0960"),
                new t1.f_2(2404, "\u092a\u0942\u0930\u094d\u0923 \u0935\u093f\u0930\u093e\u092e"),
                new t1.f_2(2405,
                        "\u0926\u094d\u0935\u093f\u0924\u0940\u092f \u092a\u0942\u0930\u094d\u0923 \u0935\u093f\u0930\u093e\u092e")
        };
        Map devanagariNames = u1.y_2.A(devanagariMarks);
        // Slots 0 to 10 all hold the same arabicNames reference rather than copies, so the eleven
        // codes from ara to pan share one table; adding another language needs its own slot and a
        // larger array.
        languages[0] = new t1.f_2("ara", arabicNames);
        languages[1] = new t1.f_2("fas", arabicNames);
        languages[2] = new t1.f_2("urd", arabicNames);
        languages[3] = new t1.f_2("ckb", arabicNames);
        languages[4] = new t1.f_2("kas", arabicNames);
        languages[5] = new t1.f_2("snd", arabicNames);
        languages[6] = new t1.f_2("pus", arabicNames);
        languages[7] = new t1.f_2("uig", arabicNames);
        languages[8] = new t1.f_2("lrc", arabicNames);
        languages[9] = new t1.f_2("mzn", arabicNames);
        languages[10] = new t1.f_2("pan", arabicNames);
        // Only heb uses the Hebrew table.
        languages[11] = new t1.f_2("heb", hebrewNames);
        // Slots 12 to 15 share the Devanagari table among hin, mar, nep and san.
        languages[12] = new t1.f_2("hin", devanagariNames);
        languages[13] = new t1.f_2("mar", devanagariNames);
        languages[14] = new t1.f_2("nep", devanagariNames);
        languages[15] = new t1.f_2("san", devanagariNames);
        // Runs last, after every slot 0 to 15 is set, so the array handed to u1.y_2.A holds no
        // null entries.
        markNamesByLanguage = u1.y_2.A(languages);
    }
}
