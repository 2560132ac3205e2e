package com.solravia.messenger.update

/**
 * Compare two SemVer strings.
 *
 * Rules:
 *  1. Compare MAJOR.MINOR.PATCH numerics left-to-right; higher wins.
 *  2. Pre-release suffix after "-" is ignored for the numeric part.
 *  3. When numeric parts are equal, a version WITHOUT a pre-release tag
 *     ranks ABOVE one WITH a pre-release tag ("1.0.0" > "1.0.0-beta").
 *
 * @return positive if [a] > [b], negative if [a] < [b], 0 if equal.
 */
fun compareSemVer(a: String, b: String): Int {
    fun parse(v: String): Pair<List<Int>, String?> {
        // Split into core and pre-release at first "-"
        val hyphen = v.indexOf('-')
        val core = if (hyphen == -1) v else v.substring(0, hyphen)
        val pre  = if (hyphen == -1) null else v.substring(hyphen + 1)
        val nums = core.split(".").map { it.toIntOrNull() ?: 0 }
        return Pair(nums, pre)
    }

    val (aNums, aPre) = parse(a)
    val (bNums, bPre) = parse(b)

    // Compare numeric parts component-by-component
    for (i in 0 until maxOf(aNums.size, bNums.size)) {
        val aNum = aNums.getOrElse(i) { 0 }
        val bNum = bNums.getOrElse(i) { 0 }
        if (aNum != bNum) return aNum - bNum
    }

    // Numeric parts equal — release (no pre-release) beats pre-release
    return when {
        aPre == null && bPre == null -> 0
        aPre == null                 -> 1   // a = release, wins
        bPre == null                 -> -1  // b = release, wins
        else                         -> aPre.compareTo(bPre)
    }
}
