/*
 * Runs Bmob queries for Artist records, and each suspend call wraps its work in runCatching, so a
 * failed query comes back as a failed Result instead of throwing. Every artist returned is passed
 * through ArtistDataNormalizer.normalize first. Text filter values go through toSimplified before
 * they are compared. The calls share no state. Deleted rows are handled in two ways: some queries
 * require isDeleted equal to false, while others only exclude isDeleted equal to true.
 */
package unnamed

import cn.bmob.v3.BmobQuery
import com.telnovan.huangmei.data.model.Artist

class ArtistBmobRepository {

    /**
     * Sorts by pinyin ascending and applies no isDeleted filter, so deleted rows can be returned.
     */
    suspend fun fetchAllArtists(limit: Int) = runCatching {
        val query = BmobQuery<Artist>()
        query.order("pinyin")
        query.setLimit(limit)
        val results = query.awaitFindObjects()
        results.forEach { ArtistDataNormalizer.normalize(it) }
        results
    }

    suspend fun fetchArtistById(id: String) = runCatching {
        // If awaitGetObject yields null, the Result is a success holding null and nothing is
        // normalized.
        val artist = BmobQuery<Artist>().awaitGetObject(id)
        artist?.also { ArtistDataNormalizer.normalize(it) }
    }

    suspend fun fetchArtistByName(name: String) = runCatching {
        val query = BmobQuery<Artist>()
        query.addWhereEqualTo("name", toSimplified(name))
        query.addWhereNotEqualTo("isDeleted", true)
        // Only the first match is kept.
        query.setLimit(1)
        val results = query.awaitFindObjects()
        val artist = results.firstOrNull()
        artist?.also { ArtistDataNormalizer.normalize(it) }
    }

    suspend fun fetchArtists(
        page: Int,
        limit: Int,
        category: String?,
        subCategory: String?,
        faction: String?
    ) = runCatching {
        val query = BmobQuery<Artist>()
        query.addWhereEqualTo("isDeleted", false)
        query.order("-order")
        query.setLimit(limit)
        // Pages are 1-based, so page 1 skips 0 rows and page 3 with limit 20 skips 40.
        query.setSkip((page - 1) * limit)

        // A blank category is treated as absent, and the same applies to subCategory and faction
        // below.
        category?.ifBlank { null }?.let { query.addWhereEqualTo("genre", toSimplified(it)) }

        // Some roles are also stored under an alternative name, so both are matched
        subCategory?.ifBlank { null }?.let {
            val role = toSimplified(it)
            when (role) {
                "旦" -> {
                    val orQuery =
                        listOf(BmobQuery<Artist>().addWhereContains("role", "旦"), BmobQuery<Artist>().addWhereContains("role", "青衣"))
                    query.or(orQuery)
                }

                "净" -> {
                    val orQuery =
                        listOf(BmobQuery<Artist>().addWhereContains("role", "净"), BmobQuery<Artist>().addWhereContains("role", "花脸"))
                    query.or(orQuery)
                }

                else -> {
                    // Any other role uses a single substring match on role.
                    query.addWhereContains("role", role)
                }
            }
        }

        // Two faction labels are shortened before the substring match on special, for example 白玉兰奖
        // becomes 白玉兰.
        faction?.ifBlank { null }?.let {
            var f = it
            if (toSimplified(f) == "白玉兰奖") {
                f = "白玉兰"
            }
            if (f == "流派宗师") {
                f = "宗师"
            }
            query.addWhereContains("special", toSimplified(f))
        }

        query.awaitFindObjects().onEach { ArtistDataNormalizer.normalize(it) }
    }

    suspend fun fetchArtistsByNames(names: ArrayList<String>) = runCatching {
        // An empty list, or names that all trim to empty, return an empty list without running a
        // query.
        if (names.isEmpty()) return@runCatching emptyList()

        val simplifiedNames = names.map { toSimplified(it.trim()) }.filter { it.isNotEmpty() }
        if (simplifiedNames.isEmpty()) return@runCatching emptyList()

        val query = BmobQuery<Artist>()
        query.addWhereContainedIn("name", simplifiedNames)
        query.addWhereNotEqualTo("isDeleted", true)
        query.order("-order")
        // The limit is at least 50: 3 names give 50 and 80 names give 80.
        query.setLimit(maxOf(simplifiedNames.size, 50))

        query.awaitFindObjects().onEach { ArtistDataNormalizer.normalize(it) }
    }

    suspend fun fetchHotArtists(limit: Int) = runCatching {
        // Hot artists are ordered by the order field, descending.
        BmobQuery<Artist>()
            .addWhereEqualTo("isDeleted", false)
            .order("-order")
            .setLimit(limit)
            .awaitFindObjects()
            .onEach { ArtistDataNormalizer.normalize(it) }
    }

    suspend fun fetchTopRatedArtists(limit: Int) = runCatching {
        // Ordered by ratingCount descending.
        BmobQuery<Artist>()
            .addWhereEqualTo("isDeleted", false)
            .order("-ratingCount")
            .setLimit(limit)
            .awaitFindObjects()
            .onEach { ArtistDataNormalizer.normalize(it) }
    }
    suspend fun searchArtists(
        keyword: String,
        matchedOrgs: List<String>,
        page: Int,
        limit: Int
    ) = runCatching {
        val query = BmobQuery<Artist>()
        // The keyword is matched against genre or orgName. Each non-blank entry of matchedOrgs
        // adds another orgName clause. All clauses are ORed together and then combined with the
        // isDeleted filter.
        val queryList = mutableListOf<BmobQuery<Artist>>()
        
        queryList.add(BmobQuery<Artist>().addWhereContains("genre", keyword))
        queryList.add(BmobQuery<Artist>().addWhereContains("orgName", keyword))

        matchedOrgs.forEach {
            if (it.isNotBlank()) queryList.add(BmobQuery<Artist>().addWhereContains("orgName", it))
        }

        query.or(queryList)
        query.addWhereEqualTo("isDeleted", false)
        query.setSkip((page - 1) * limit)
        query.setLimit(limit)
        // Sorted by level descending, then by order descending.
        query.order("-level,-order")

        val results = query.awaitFindObjects()
        results.forEach { artist ->
            if (artist.banner.isNullOrBlank() && !artist.avatar.isNullOrBlank()) {
                artist.banner = artist.avatar
            }
            ArtistDataNormalizer.normalize(artist)
        }
        results
    }
}
