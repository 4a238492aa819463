// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the EMV table records that PP_TableLoadRec loads (TLR), read back for GCR/GOC/FNC.
//
// Each record is what TLR stores, without its 3-digit length prefix. Fixed ABECS-like layout,
// positions 0-based; N = digits, H = hex digits, A = text (space-padded); other record types are
// ignored.
//
// AID record (type 1), 185 characters:
//   0 N1  "1"               1 N2  acquirer           3 N2  record index
//   5 N2  AID length (bytes) 7 H32 AID ('0'-padded)   39 N2 application type (01 credit, 02 debit)
//  41 A16 label             57 N1  selection: 1 exact, 0 partial
//  58 A1  contactless kernel type, the DF14 byte HCLESS.defData maps: '1','2' Visa-like (kernel
//         03), '3','4' Mastercard-like (02), '5','6' Amex (04), '8','9' Discover (06),
//         'B' UnionPay (07); '0' = the AID is not offered to contactless cards
//  59 N3  terminal country 9F1A   62 N3 currency 5F2A   65 N1 currency exponent 5F36
//  66 H4  app version 9F09        70 H6 terminal capabilities 9F33
//  76 H10 additional capabilities 9F40                  86 N2 terminal type 9F35
//  88 H8  floor limit 9F1B (binary amount)
//  96 H10 TAC default   106 H10 TAC denial   116 H10 TAC online
// 126 H8  contactless floor limit DF8123  134 H8 transaction limit DF8124  142 H8 CVM limit DF8126
// 150 H8  TTQ 9F66      158 N4 merchant category 9F15  162 A15 merchant id 9F16
// 177 A8  terminal id 9F1C
//
// CAPK record (type 2), 27 + 2 * modulus length characters (the modulus may also be padded
// with '0' to H496):
//   0 N1 "2"   1 N2 acquirer   3 N2 record index   5 H10 RID   15 H2 CA key index
//  17 N1 exponent length (bytes)   18 H6 exponent ('0'-padded)
//  24 N3 modulus length (bytes)    27 H  modulus
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class EmvRecords {

    private EmvRecords() {
    }

    static final class Aid {
        String raw;
        int acquirer;
        int index;
        String aid;
        int appType;
        String label;
        boolean exact;
        char kernel;

        String field(int from, int to) {
            return raw.substring(from, to);
        }

        String country() {
            return "0" + field(59, 62);
        }

        String currency() {
            return "0" + field(62, 65);
        }

        /** The value of a tag this record defines, as hex; null when it defines none. */
        String tag(int tag) {
            switch (tag) {
                case 0x9F1A: return country();
                case 0x5F2A: return currency();
                case 0x5F36: return "0" + field(65, 66);
                case 0x9F09: return field(66, 70);
                case 0x9F33: return field(70, 76);
                case 0x9F40: return field(76, 86);
                case 0x9F35: return field(86, 88);
                case 0x9F1B: return field(88, 96);
                case 0x1F07: case 0xDF8120: return field(96, 106);
                case 0x1F08: case 0xDF8121: return field(106, 116);
                case 0x1F09: case 0xDF8122: return field(116, 126);
                case 0xDF8123: return field(126, 134);
                case 0xDF8124: return field(134, 142);
                case 0xDF8126: return field(142, 150);
                case 0x9F66: return field(150, 158);
                case 0x9F15: return field(158, 162);
                case 0x9F16: return HexUtil.toHexString(field(162, 177));
                case 0x9F1C: return HexUtil.toHexString(field(177, 185));
                case 0xDF14: return HexUtil.toHexString(String.valueOf(kernel));
                default: return null;
            }
        }
    }

    static final class Capk {
        int acquirer;
        byte[] rid;
        int index;
        byte[] exponent;
        byte[] modulus;
    }

    /** The AID records of an acquirer's tables (00: every table), of that acquirer (00: all). */
    static List<Aid> aids(int acquirer) {
        List<Aid> out = new ArrayList<>();
        for (String r : PinpadEngine.tableRecords(acquirer)) {
            if (!r.startsWith("1") || r.length() < 185) {
                continue;
            }
            try {
                Aid a = new Aid();
                a.raw = r;
                a.acquirer = Integer.parseInt(r.substring(1, 3));
                a.index = Integer.parseInt(r.substring(3, 5));
                a.aid = r.substring(7, 7 + 2 * Integer.parseInt(r.substring(5, 7))).toUpperCase();
                a.appType = Integer.parseInt(r.substring(39, 41));
                a.label = r.substring(41, 57).trim();
                a.exact = r.charAt(57) == '1';
                a.kernel = r.charAt(58);
                if (acquirer == 0 || a.acquirer == acquirer) {
                    out.add(a);
                }
            } catch (RuntimeException e) {
                // a malformed record is skipped
            }
        }
        return out;
    }

    /** The CAPK records of an acquirer's tables (00: every table). */
    static List<Capk> capks(int acquirer) {
        List<Capk> out = new ArrayList<>();
        for (String r : PinpadEngine.tableRecords(acquirer)) {
            if (!r.startsWith("2") || r.length() < 27) {
                continue;
            }
            try {
                Capk k = new Capk();
                k.acquirer = Integer.parseInt(r.substring(1, 3));
                k.rid = HexUtil.hexToBytes(r.substring(5, 15));
                k.index = Integer.parseInt(r.substring(15, 17), 16);
                k.exponent = HexUtil.hexToBytes(r.substring(18, 18 + 2 * Integer.parseInt(r.substring(17, 18))));
                k.modulus = HexUtil.hexToBytes(r.substring(27, 27 + 2 * Integer.parseInt(r.substring(24, 27))));
                out.add(k);
            } catch (RuntimeException e) {
                // a malformed record is skipped
            }
        }
        return out;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
