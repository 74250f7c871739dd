/*
 * A Bmob cloud row describing an artist; every field is nullable and starts out null, and
 * ArtistDataNormalizer trims its six text fields.
 */
package com.telnovan.huangmei.data.model

import cn.bmob.v3.BmobObject

class Artist : BmobObject() {
    var name: String? = null
    var pinyin: String? = null
    var avatar: String? = null
    var banner: String? = null
    var genre: String? = null
    var role: String? = null
    var special: String? = null
    var orgName: String? = null
    var isDeleted: Boolean? = null
    var order: Int? = null
    var level: Int? = null
    var ratingCount: Int? = null
}
