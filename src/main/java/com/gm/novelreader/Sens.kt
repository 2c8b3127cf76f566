/*
 * Screens user text against a fixed word list. normalize decodes a few HTML entities, lowercases,
 * folds full-width ASCII and look-alike characters, and keeps only ASCII letters, digits and CJK
 * ideographs. The same normalize runs over WORDS to build NORM, so both sides are compared in one
 * form. hit reports a substring match against any entry, and filterList applies hit to each list
 * item through a caller-supplied picker.
 */
package com.gm.novelreader

/**
 * 内容合规词库。
 *
 * 文本先做 HTML 实体还原与归一化（全角→半角、小写、形近字符合并、只留字母数字汉字），
 * 再判断是否包含任一归一化词条；命中任一即拦（非评分）。
 */
object Sens {

    /**
     * Read once when NORM is first built. Case variants such as 加QQ and 加qq normalize to the same
     * string and collapse into one NORM entry.
     */
    val WORDS: Array<String> = arrayOf(
        "法轮功", "邪教", "颠覆国家", "分裂国家", "反华", "台独", "藏独", "疆独", "反政府",
        "游行示威", "色情", "裸聊", "援交", "嫖娼", "卖淫", "成人视频", "成人电影",
        "三级片", "约炮", "一夜情", "招嫖", "楼凤", "成人网站", "色情网站", "黄片",
        "艳照", "裸照", "福利姬", "原味丝袜", "情色", "成人小说", "黄色小说", "春药",
        "迷奸", "强暴", "恐怖袭击", "爆炸物", "枪支弹药", "制毒", "贩毒", "冰毒",
        "海洛因", "枪支", "弹药", "毒品", "迷药", "违禁品", "管制刀具", "仿真枪",
        "气枪", "土制炸弹",
        "刷单", "兼职刷单", "网络赌博", "博彩", "六合彩", "洗钱", "传销", "资金盘",
        "赌球", "时时彩", "私彩", "澳门赌场", "导师带单", "稳赚不赔", "投资理财群",
        "荐股", "杀猪盘", "裸贷", "加微信", "加QQ", "加qq", "代购", "代开发票",
        "办证", "贷款秒批", "高利贷", "无抵押贷款", "信用卡套现", "论文代写",
        "刻章", "低价充值", "内部渠道", "私聊我", "扫码进群", "点击链接", "有偿服务",
        "出售账号", "收号", "解封",
        "傻逼", "傻B", "煞笔", "操你", "草你妈", "去死吧", "死全家", "贱人",
        "狗东西", "滚出网文圈", "脑残", "弱智", "智障", "低能儿", "蠢货", "蠢猪",
        "废物", "垃圾东西", "人渣", "败类", "畜生", "禽兽", "杂种", "狗杂种", "王八蛋",
        "混蛋", "龟儿子", "孙子玩意", "狗腿子", "走狗", "尼玛", "你麻痹", "你妈死了",
        "草泥马", "卧槽尼玛", "他妈个", "妈的个", "狗日的", "狗娘养",
        "闭嘴", "滚蛋", "滚出去", "滚一边去", "少放屁", "满嘴喷粪", "丑八怪",
        "死胖子", "矮穷矬", "长得恶心", "看着就恶心", "不要脸", "无耻之徒",
        "没教养", "娘炮", "死基佬", "人妖", "地域黑", "乡下人滚", "外地的滚",
        "弄死你", "打死你", "砍死你", "杀了你", "人肉你", "开盒你", "曝光你全家",
        "查你地址", "知道你家在哪", "上门找你", "小心点你", "你等着瞧", "你算什么玩意",
        "什么东西啊你", "有本事出来", "不服来骂", "来骂我啊", "找骂", "欠骂",
        "公众号", "私信我", "加我微信", "加我qq", "加我微", "vx号", "微信号是",
        "扣扣号", "抖音号", "快手号", "小红书号", "粉丝群", "读者群加", "群号是", "进群领",
        "免费看全文", "全集txt", "txt下载", "网盘资源", "百度网盘", "蓝奏云", "破解版", "盗版全文",
        "刷币", "刷阅读", "刷数据", "刷评论",
    )

    /** 预归一化词条（去空、去重），首次使用时计算一次。 */
    private val NORM: List<String> by lazy { WORDS.map { normalize(it) }.filter { it.isNotEmpty() }.distinct() }

    /**
     * &amp; is decoded last, so a double-escaped &amp;lt; comes out as &lt; rather than <.
     */
    private fun unesc(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace(Regex("&#0*39;"), "'").replace(Regex("&#x0*27;", RegexOption.IGNORE_CASE), "'")
        .replace("&nbsp;", " ").replace("&amp;", "&")

    /**
     * 归一化：HTML 实体还原 + 小写 + 全角 ASCII 转半角 + 形近字符合并
     * + 只留小写字母、数字、汉字。
     */
    fun normalize(s: String): String {
        val sb = StringBuilder()
        val src = unesc(s)
        for (i in src.indices) {
            // Lowercasing before the full-width fold also covers full-width capitals: U+FF31
            // lowercases to U+FF51, then folds to 'q'.
            var c = Character.toLowerCase(src[i])
            // 全角 ASCII → 半角
            if (c.code in 0xFF01..0xFF5E) c = (c.code - 0xFEE0).toChar()
            // 形近字符合并
            c = when (c) {
                'o' -> '0'
                '1', 'l', 'i' -> '1'
                'z' -> '2'   // z→2 形近
                's' -> '5'   // s→5 形近
                'b' -> '8'   // b→8 形近
                else -> c
            }
            // 只留字母/数字/汉字
            if (c in 'a'..'z' || c in '0'..'9' || c.code in 0x4E00..0x9FA5) sb.append(c)
        }
        return sb.toString()
    }

    /** 输入文本是否命中任一预归一化词条。 */
    fun hit(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        val t = normalize(text)
        // Text made only of symbols or punctuation normalizes to empty and never hits.
        if (t.isEmpty()) return false
        // The match is a plain substring search without word boundaries, so an entry counts
        // anywhere inside a longer sentence.
        return NORM.any { n ->
            t.contains(n)
        }
    }

    /**
     * 从列表里剔除命中合规词的条目。
     *
     * @param pick  T → 供 [hit] 比对的字符串。
     * @return 过滤后的列表 + 被剔除数目。
     */
    fun <T> filterList(list: List<T>, pick: (T) -> String): Pair<List<T>, Int> {
        var removed = 0
        val out = ArrayList<T>(list.size)
        for (x in list) {
            // pick runs once per item. Kept items stay in their original order, and the removed
            // count lets callers report how many were hidden.
            if (hit(pick(x))) removed++ else out.add(x)
        }
        return out to removed
    }
}
