/*
 * Tests the artist repository against the in-memory Bmob store: each test empties the store, saves
 * Artist rows through art and compares the names a query returns. Cases cover sort order and
 * limits, page skipping, soft-deleted rows, blank filters, traditional-character input matching
 * simplified data, role and award wording that is not a plain substring, and the minimum batch
 * size of a name lookup.
 */
package unnamed

import cn.bmob.v3.Bmob
import com.telnovan.huangmei.data.model.Artist
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class ArtistBmobRepositoryTest {
    private val repo = ArtistBmobRepository()

    @Before
    fun reset() {
        // Without bmob.seed, initialize below starts from an empty store instead of loading a seed
        // file.
        System.clearProperty("bmob.seed")
        Bmob.initialize(null, "test")
    }

    /**
     * Each row is saved at once; deleted is false unless given, and null saves no isDeleted value
     * at all, since Gson leaves null fields out.
     */
    private fun art(name: String, order: Int = 0, deleted: Boolean? = false, set: Artist.() -> Unit = {}) =
        Artist().apply { this.name = name; this.order = order; isDeleted = deleted; set(); save(null) }

    private fun Result<List<Artist>>.names() = getOrThrow().map { it.name }

    @Test
    fun allByPinyinWithLimit() = runBlocking<Unit> {
        art("C") { pinyin = "c" }; art("A") { pinyin = "a" }; art("B") { pinyin = "b" }
        // Saved as C, A, B, yet returned by pinyin ascending and cut to the limit of 2.
        assertEquals(listOf("A", "B"), repo.fetchAllArtists(2).names())
    }

    @Test
    fun byId() = runBlocking<Unit> {
        val a = art("A"); art("B")
        assertEquals("A", repo.fetchArtistById(a.objectId!!).getOrThrow()?.name)
    }

    @Test
    fun byNameSkipsDeletedAndAcceptsTraditional() = runBlocking<Unit> {
        // A row without isDeleted still counts as live; only true hides it.
        art("梅兰芳", deleted = null); art("张三", deleted = true)
        assertEquals("梅兰芳", repo.fetchArtistByName("梅蘭芳").getOrThrow()?.name)
        assertNull(repo.fetchArtistByName("张三").getOrThrow())
    }

    /**
     * Orders 1 to 8; D is deleted and C is the only other genre, so both drop out of the
     * genre-filtered queries.
     */
    private fun roles() {
        art("A", 1) { genre = "黄梅戏"; role = "小生" }
        art("B", 2) { genre = "黄梅戏"; role = "老生" }
        art("C", 3) { genre = "京剧"; role = "小生" }
        art("D", 4, deleted = true) { genre = "黄梅戏"; role = "小生" }
        art("E", 5) { genre = "黄梅戏"; role = "青衣" }
        art("F", 6) { genre = "黄梅戏"; role = "花旦" }
        art("G", 7) { genre = "黄梅戏"; role = "花脸"; special = "白玉兰戏剧奖" }
        art("H", 8) { genre = "黄梅戏"; role = "净角"; special = "严派宗师" }
    }

    @Test
    fun filteredPage() = runBlocking<Unit> {
        roles()
        // The traditional genre matches the simplified one and "生" matches 小生 and 老生, leaving A
        // and B, returned by order descending: B (2), A (1).
        assertEquals(listOf("B", "A"), repo.fetchArtists(1, 10, "黃梅戲", "生", null).names())
    }

    @Test
    fun blankFiltersAndPageSkip() = runBlocking<Unit> {
        roles()
        // Blank text in every filter counts as no filter: all live rows by order descending, D
        // missing.
        assertEquals(listOf("H", "G", "F", "E", "C", "B", "A"), repo.fetchArtists(1, 10, " ", "", "\t").names())
        // Page 2 of size 2 skips H and G and returns F and E.
        assertEquals(listOf("F", "E"), repo.fetchArtists(2, 2, null, null, null).names())
    }

    @Test
    fun roleAlternativesAndFactionRenames() = runBlocking<Unit> {
        roles()
        // "旦" reaches 青衣 and 花旦 though neither spells it, so roles are matched by group, not by
        // text.
        assertEquals(listOf("F", "E"), repo.fetchArtists(1, 10, null, "旦", null).names())
        assertEquals(listOf("H", "G"), repo.fetchArtists(1, 10, null, "淨", null).names())
        // The award filter hits a special whose wording differs from the input, not just by
        // substring.
        assertEquals(listOf("G"), repo.fetchArtists(1, 10, null, null, "白玉蘭獎").names())
        assertEquals(listOf("H"), repo.fetchArtists(1, 10, null, null, "流派宗师").names())
    }

    @Test
    fun byNames() = runBlocking<Unit> {
        art("A", 1); art("B", 2, deleted = null); art("C", 3, deleted = true); art("D", 4)
        // Names are trimmed and empty ones dropped; deleted C is left out and the rest come by
        // order descending.
        assertEquals(listOf("B", "A"), repo.fetchArtistsByNames(arrayListOf(" A ", "B", "C", "")).names())
    }

    @Test
    fun byNamesFloorAndEmpty() = runBlocking<Unit> {
        repeat(60) { art("甲") }
        repeat(80) { art("n$it") }
        // Sixty rows share one name but fifty come back, so one name still allows fifty rows,
        // while eighty names return all eighty.
        assertEquals(50, repo.fetchArtistsByNames(arrayListOf("甲")).names().size)
        assertEquals(80, repo.fetchArtistsByNames(ArrayList(List(80) { "n$it" })).names().size)
        // No names, or only blank ones, give an empty list rather than every row.
        assertEquals(listOf<String>(), repo.fetchArtistsByNames(arrayListOf()).names())
        assertEquals(listOf<String>(), repo.fetchArtistsByNames(arrayListOf(" ")).names())
    }

    @Test
    fun hot() = runBlocking<Unit> {
        art("A", 1); art("B", 3); art("C", 2); art("D", 9, deleted = true)
        // Order descending with D (order 9) skipped as deleted, cut to two: B (3), C (2).
        assertEquals(listOf("B", "C"), repo.fetchHotArtists(2).names())
    }

    @Test
    fun topRated() = runBlocking<Unit> {
        art("A") { ratingCount = 5 }; art("B") { ratingCount = 40 }; art("C") { ratingCount = 7 }
        // Highest rating count first: B (40), C (7).
        assertEquals(listOf("B", "C"), repo.fetchTopRatedArtists(2).names())
    }

    @Test
    fun searchWithBannerFromAvatar() = runBlocking<Unit> {
        art("A", 1) { genre = "黄梅戏"; level = 1 }
        art("B", 2) { orgName = "黄梅戏剧院"; level = 2; avatar = "av" }
        art("C", 3) { orgName = "某剧团"; level = 1 }
        art("D", 9) { genre = "京剧" }
        art("E", 9, deleted = true) { genre = "黄梅戏" }
        // "黄梅" matches A's genre and B's organisation, and C comes in through the listed
        // organisation; the blank entry is ignored. Level 2 leads, then order descending: B, C
        // (3), A (1).
        val found = repo.searchArtists("黄梅", listOf("某剧团", " "), 1, 10).getOrThrow()
        assertEquals(listOf("B", "C", "A"), found.map { it.name })
        // B has no banner of its own, so its avatar fills it.
        assertEquals("av", found[0].banner)
        // Page 2 of size 2 skips B and C.
        assertEquals(listOf("A"), repo.searchArtists("黄梅", listOf("某剧团"), 2, 2).names())
    }
}
