/*
 * Rewrites a run of glyph codes in place so that each code takes the form that fits whether it
 * joins the glyph before it and the glyph after it. glyphTable maps each code 0–118 to a group
 * code, and three switches map a group to its form for joining on both sides, on the following
 * side only, or on the preceding side only, the last through toIsolated. shape walks the array
 * once from left to right, keeps one flag for each neighbour, and stores the array in buffer so
 * toIsolated can write into it. Codes outside 0–118 never change and break joining on both sides.
 */
package prilavel.com;

public final class WordBreaker {
    private byte[] buffer = null;
    /**
     * 119 entries, one for each code 0–118, which is why every lookup is guarded by 0 <= code <
     * 119. Several codes share an entry, so a code that has already been rewritten is shaped again
     * from its group: codes 4, 5, 6 and 41 all hold 4.
     */
    private byte[] glyphTable = new byte[]{
        0, 0, 35, 38, 4, 4, 4, 7, 7, 56,
        10, 10, 12, 12, 65, 65, 67, 82, 93, 108,
        20, 20, 20, 23, 23, 23, 26, 26, 28, 28,
        30, 30, 30, 30, 34, 35, 35, 35, 38, 38,
        38, 4, 42, 42, 42, 42, 7, 7, 48, 48,
        48, 48, 52, 52, 52, 52, 56, 56, 56, 59,
        59, 61, 61, 63, 63, 65, 65, 67, 67, 67,
        70, 70, 70, 70, 74, 74, 74, 74, 78, 78,
        78, 78, 82, 82, 82, 85, 85, 85, 85, 89,
        89, 89, 89, 93, 93, 93, 96, 96, 96, 96,
        100, 100, 100, 100, 104, 104, 104, 104, 108, 108,
        108, 20, 23, 28, 28, 115, 116, 116, 116};

    /**
     * Codes after which the next glyph counts as not joined to its predecessor. shape tests the
     * already rewritten previous code, so a switch result in this list also stops the join: group
     * 0 becomes 1, for one.
     */
    private static boolean isNonJoining(byte b) {
        byte[] arr = new byte[]{34, 0, 1, 10, 11, 59, 60, 12, 13, 61, 62, 63, 64, 26, 27, 115};

        for (byte code : arr) {
            if (code == b) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only code 115 stops the current glyph from joining forward; 115 is also in the non-joining
     * list, so it breaks the join on both sides.
     */
    private static boolean isSpacer(byte b) {
        byte[] arr = new byte[]{115};

        for (byte code : arr) {
            if (code == b) {
                return true;
            }
        }

        return false;
    }

    // Form used when only the previous glyph joins to this one.
    private void toIsolated(int i) {
        // Code 5 is in group 4 and becomes 41. Groups with no case here, such as 115 and 116,
        // leave the code as it is.
        switch (glyphTable[buffer[i]]) {
            case 0:
                buffer[i] = 1;
                return;
            case 4:
                buffer[i] = 41;
                return;
            case 7:
                buffer[i] = 46;
                return;
            case 10:
                buffer[i] = 11;
                return;
            case 12:
                buffer[i] = 13;
                return;
            case 20:
                buffer[i] = 111;
                return;
            case 23:
                buffer[i] = 112;
                return;
            case 26:
                buffer[i] = 27;
                return;
            case 28:
                buffer[i] = 113;
                return;
            case 30:
                buffer[i] = 31;
                return;
            case 35:
                buffer[i] = 36;
                return;
            case 38:
                buffer[i] = 39;
                return;
            case 42:
                buffer[i] = 43;
                return;
            case 48:
                buffer[i] = 49;
                return;
            case 52:
                buffer[i] = 53;
                return;
            case 56:
                buffer[i] = 57;
                return;
            case 59:
                buffer[i] = 60;
                return;
            case 61:
                buffer[i] = 62;
                return;
            case 63:
                buffer[i] = 64;
                return;
            case 65:
                buffer[i] = 14;
                return;
            case 67:
                buffer[i] = 16;
                return;
            case 70:
                buffer[i] = 71;
                return;
            case 74:
                buffer[i] = 75;
                return;
            case 78:
                buffer[i] = 79;
                return;
            case 82:
                buffer[i] = 83;
                return;
            case 85:
                buffer[i] = 86;
                return;
            case 89:
                buffer[i] = 90;
                return;
            case 93:
                buffer[i] = 94;
                return;
            case 96:
                buffer[i] = 97;
                return;
            case 100:
                buffer[i] = 101;
                return;
            case 104:
                buffer[i] = 105;
                return;
            case 108:
                buffer[i] = 109;
                return;
            default:
                break;
        }
    }

    // Rewrites the glyph codes in place to their joined forms, depending on the neighbouring glyphs.
    public final void shape(byte[] p_buf, int p_len) {
        // With fewer than two codes nothing changes.
        if (p_len > 1) {
            // Kept in the field so that toIsolated writes into the caller's array; the rewrite is
            // in place and nothing is returned.
            buffer = p_buf;
            int _current = 0;
            int _next = 1;
            int _last = 0;
            // The first code has no predecessor; _joinNext is then taken from the code at index 1.
            boolean _joinPrev = false;
            boolean _joinNext = true;
            if (buffer[_next] >= 119 || buffer[_next] < 0 || isSpacer(buffer[_next])) {
                _joinNext = false;
            }
            // Each pass rewrites _current from the two flags, then steps on and recomputes both
            // flags, so the last code, at index p_len - 1, is left to the step after the loop.
            // Tracing [4, 4, 4] with p_len 3: index 0 joins forward only and becomes 5, index 1
            // joins both ways and becomes 6, and after the loop index 2 joins backward and becomes
            // 41.
            while (_current < (p_len - 1)) {
                // Negative codes and codes of 119 and above match none of the three branches
                // and keep their value.
                if (_joinPrev && _joinNext && buffer[_current] >= 0 && buffer[_current] < 119) {
                    // joined on both sides
                    switch (glyphTable[buffer[_current]]) {
                        // Groups 0, 10, 12, 26, 59, 61 and 63 get the same code as in toIsolated,
                        // and each of those results is in isNonJoining, so the glyph after them
                        // starts unjoined.
                        case 0:
                            buffer[_current] = 1;
                            break;
                        case 4:
                            buffer[_current] = 6;
                            break;
                        case 7:
                            buffer[_current] = 47;
                            break;
                        case 10:
                            buffer[_current] = 11;
                            break;
                        case 12:
                            buffer[_current] = 13;
                            break;
                        case 20:
                            buffer[_current] = 22;
                            break;
                        case 23:
                            buffer[_current] = 25;
                            break;
                        case 26:
                            buffer[_current] = 27;
                            break;
                        case 28:
                            buffer[_current] = 114;
                            break;
                        case 30:
                            buffer[_current] = 33;
                            break;
                        case 35:
                            buffer[_current] = 37;
                            break;
                        case 38:
                            buffer[_current] = 40;
                            break;
                        case 42:
                            buffer[_current] = 45;
                            break;
                        case 48:
                            buffer[_current] = 51;
                            break;
                        case 52:
                            buffer[_current] = 55;
                            break;
                        case 56:
                            buffer[_current] = 58;
                            break;
                        case 59:
                            buffer[_current] = 60;
                            break;
                        case 61:
                            buffer[_current] = 62;
                            break;
                        case 63:
                            buffer[_current] = 64;
                            break;
                        case 65:
                            buffer[_current] = 66;
                            break;
                        case 67:
                            buffer[_current] = 69;
                            break;
                        case 70:
                            buffer[_current] = 73;
                            break;
                        case 74:
                            buffer[_current] = 77;
                            break;
                        case 78:
                            buffer[_current] = 81;
                            break;
                        case 82:
                            buffer[_current] = 17;
                            break;
                        case 85:
                            buffer[_current] = 88;
                            break;
                        case 89:
                            buffer[_current] = 92;
                            break;
                        case 93:
                            buffer[_current] = 95;
                            break;
                        case 96:
                            buffer[_current] = 99;
                            break;
                        case 100:
                            buffer[_current] = 103;
                            break;
                        case 104:
                            buffer[_current] = 107;
                            break;
                        case 108:
                            buffer[_current] = 110;
                            break;
                        case 116:
                            buffer[_current] = 118;
                            break;
                        default:
                            break;
                    }
                } else if (!_joinPrev && _joinNext && buffer[_current] >= 0 && buffer[_current] < 119) {
                    // joined to the next glyph only
                    switch (glyphTable[buffer[_current]]) {
                        // Groups with no case here, such as 0, 10, 12, 26, 59, 61, 63 and 115,
                        // keep their code when joined forward only.
                        case 4:
                            buffer[_current] = 5;
                            break;
                        case 7:
                            buffer[_current] = 8;
                            break;
                        case 20:
                            buffer[_current] = 21;
                            break;
                        case 23:
                            buffer[_current] = 24;
                            break;
                        case 28:
                            buffer[_current] = 29;
                            break;
                        case 30:
                            buffer[_current] = 32;
                            break;
                        case 35:
                            buffer[_current] = 2;
                            break;
                        case 38:
                            buffer[_current] = 3;
                            break;
                        case 42:
                            buffer[_current] = 44;
                            break;
                        case 48:
                            buffer[_current] = 50;
                            break;
                        case 52:
                            buffer[_current] = 54;
                            break;
                        case 56:
                            buffer[_current] = 9;
                            break;
                        case 65:
                            buffer[_current] = 15;
                            break;
                        case 67:
                            buffer[_current] = 68;
                            break;
                        case 70:
                            buffer[_current] = 72;
                            break;
                        case 74:
                            buffer[_current] = 76;
                            break;
                        case 78:
                            buffer[_current] = 80;
                            break;
                        case 82:
                            buffer[_current] = 84;
                            break;
                        case 85:
                            buffer[_current] = 87;
                            break;
                        case 89:
                            buffer[_current] = 91;
                            break;
                        case 93:
                            buffer[_current] = 18;
                            break;
                        case 96:
                            buffer[_current] = 98;
                            break;
                        case 100:
                            buffer[_current] = 102;
                            break;
                        case 104:
                            buffer[_current] = 106;
                            break;
                        case 108:
                            buffer[_current] = 19;
                            break;
                        case 116:
                            buffer[_current] = 117;
                            break;
                        default:
                            break;
                    }
                } else if (_joinPrev && !_joinNext && buffer[_current] >= 0 && buffer[_current] < 119) {
                    // The same mapping the last code gets after the loop. With neither flag set,
                    // the code is left unchanged.
                    toIsolated(_current);
                }
                // _next++ hands the old _next to _current and then moves _next one further:
                // current 0 and next 1 become current 1 and next 2.
                _last = _current;
                _current = _next++;
                _joinPrev = true;
                _joinNext = true;
                // Tested on the code just rewritten at _last, not on its input value.
                if (buffer[_last] >= 119 || buffer[_last] < 0 || isNonJoining(buffer[_last])) {
                    _joinPrev = false;
                }
                // On the pass that moves _current to p_len - 1, _next becomes p_len, so this reads
                // one entry past the shaped range and p_buf needs at least p_len + 1 entries. That
                // value only sets _joinNext, which the final step ignores.
                if (buffer[_next] >= 119 || buffer[_next] < 0 || isSpacer(buffer[_next])) {
                    _joinNext = false;
                }
            }
            // The last glyph can only join backward. Without a joining predecessor, or as a code
            // outside the table, it keeps its code.
            if (_joinPrev && buffer[_current] >= 0 && buffer[_current] < 119) {
                toIsolated(_current);
            }
        }
    }
}
