package unnamed

import com.github.houbb.opencc4j.util.ZhConverterUtil
import com.telnovan.huangmei.data.model.Artist

fun toSimplified(text: String): String = ZhConverterUtil.toSimple(text)

object ArtistDataNormalizer {
    // Trims the text fields that come back from the cloud with stray spaces.
    @JvmStatic
    fun normalize(artist: Artist) = with(artist) {
        name = name?.trim()
        pinyin = pinyin?.trim()
        genre = genre?.trim()
        role = role?.trim()
        special = special?.trim()
        orgName = orgName?.trim()
    }
}
