// Stand-in for the Bmob SDK and cloud (no Bmob here).
package cn.bmob.v3.exception

class BmobException(message: String?) : Exception(message)
