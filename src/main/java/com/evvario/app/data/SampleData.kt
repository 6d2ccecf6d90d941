/*
 * Holds a fixed in-memory anime catalog and derives from it the featured, rating-sorted and
 * new-first lists plus the genre filter labels. Kotlin initializes object properties in textual
 * order, so `all` must stay above every property that reads it. `byId` scans the catalog for a
 * matching id. `similar` drops the given title and stably sorts the rest by how many of its genres
 * they share, keeping at most eight. For a title tagged Экшен, Драма, Фэнтези, entry 0 scores
 * three and leads, and equal scores keep catalog order.
 */
package com.evvario.app.data

import com.evvario.app.R

// Демо-каталог.
object SampleData {

    /**
     * Each id equals the entry's index in this list, from 0 to 15. `featured` depends on that
     * because it picks entries by position, while `byId` matches on the id field. `isNew` is
     * passed only for entries 2, 8, 9 and 15; the others use the constructor's default. Each call
     * to `episodes` builds that title's episode list from a count.
     */
    val all: List<Anime> = listOf(
        Anime(0, "Атака титанов", "Shingeki no Kyojin", R.drawable.poster_0, R.drawable.banner_0,
            2013, 9.1, "16+", listOf("Экшен", "Драма", "Фэнтези"),
            "Человечество уже сто лет живёт за огромными стенами, спасаясь от титанов — гигантских существ, пожирающих людей. Юный Эрен Йегер мечтает увидеть мир за стенами, но в день, когда стена рушится, его жизнь меняется навсегда. Теперь у него есть только одна цель — уничтожить всех титанов до последнего.",
            "Wit Studio", "Завершён", episodes(25, 0)),

        Anime(1, "Клинок, рассекающий демонов", "Kimetsu no Yaiba", R.drawable.poster_1, R.drawable.banner_1,
            2019, 8.8, "16+", listOf("Экшен", "Фэнтези", "Сёнэн"),
            "Тандзиро Камадо — старший сын в семье, потерявшей кормильца. Однажды, вернувшись домой, он находит родных жестоко убитыми, а сестру Нэдзуко — превращённой в демона. Чтобы вернуть ей человеческий облик и отомстить за семью, Тандзиро вступает в отряд истребителей демонов.",
            "ufotable", "Онгоинг", episodes(26, 1)),

        Anime(2, "Магическая битва", "Jujutsu Kaisen", R.drawable.poster_2, R.drawable.banner_2,
            2020, 8.9, "16+", listOf("Экшен", "Мистика", "Сёнэн"),
            "Юдзи Итадори — сильный и добрый школьник, который случайно проглатывает палец древнего проклятия. Теперь внутри него живёт могущественный дух Рёмен Сукуна. Юдзи попадает в мир магов и начинает обучение, чтобы научиться контролировать силу и защитить людей от проклятий.",
            "MAPPA", "Онгоинг", episodes(24, 2), isNew = true),

        Anime(3, "Ван-Пис", "One Piece", R.drawable.poster_3, R.drawable.banner_3,
            1999, 8.9, "12+", listOf("Приключения", "Комедия", "Фэнтези"),
            "Монки Д. Луффи мечтает стать королём пиратов и найти легендарное сокровище Ван-Пис. Собрав команду верных друзей, он отправляется в опасное путешествие по Гранд-Лайн, где его ждут морские чудовища, могущественные враги и настоящие открытия.",
            "Toei Animation", "Онгоинг", episodes(100, 3)),

        Anime(4, "Наруто", "Naruto", R.drawable.poster_4, R.drawable.banner_4,
            2002, 8.3, "12+", listOf("Экшен", "Приключения", "Сёнэн"),
            "Наруто Узумаки — непоседливый ниндзя, в теле которого запечатан девятихвостый лис, едва не уничтоживший его деревню. Мечтая о признании, он ставит перед собой цель стать Хокаге — сильнейшим ниндзя и главой Конохи.",
            "Studio Pierrot", "Завершён", episodes(60, 4)),

        Anime(5, "Тетрадь смерти", "Death Note", R.drawable.poster_5, R.drawable.banner_5,
            2006, 9.0, "16+", listOf("Триллер", "Мистика", "Драма"),
            "Старшеклассник Лайт Ягами находит тетрадь, способную убить любого, чьё имя в неё вписано. Решив построить новый справедливый мир, он вступает в смертельную интеллектуальную дуэль с загадочным детективом L, который не остановится ни перед чем, чтобы остановить Киру.",
            "Madhouse", "Завершён", episodes(37, 5)),

        Anime(6, "Стальной алхимик: Братство", "Fullmetal Alchemist: Brotherhood", R.drawable.poster_6, R.drawable.banner_6,
            2009, 9.2, "12+", listOf("Экшен", "Приключения", "Драма"),
            "Братья Элрики нарушили главный запрет алхимии и поплатились: Эдвард потерял руку и ногу, а Альфонс — всё тело. Теперь они ищут философский камень, чтобы вернуть утраченное, и по пути раскрывают заговор, угрожающий всей стране.",
            "Bones", "Завершён", episodes(64, 6)),

        Anime(7, "Моя геройская академия", "Boku no Hero Academia", R.drawable.poster_7, R.drawable.banner_7,
            2016, 8.3, "12+", listOf("Экшен", "Сёнэн", "Комедия"),
            "В мире, где почти у всех есть сверхспособности, Идзуку Мидория родился без причуды. Но встреча с легендарным героем Всемогущим даёт ему шанс: он становится обладателем силы «Один за всех» и поступает в академию героев UA.",
            "Bones", "Завершён", episodes(13, 7)),

        Anime(8, "Человек-бензопила", "Chainsaw Man", R.drawable.poster_8, R.drawable.banner_8,
            2022, 8.6, "18+", listOf("Экшен", "Триллер", "Мистика"),
            "Дэндзи — нищий охотник на демонов, который мечтает о нормальной жизни. Преданный своими же, он возрождается, слившись с демоном-пилой, и получает работу в бюро общественной безопасности. Теперь у него есть шанс на сытую жизнь — если он выживет.",
            "MAPPA", "Завершён", episodes(12, 8), isNew = true),

        Anime(9, "Семья шпиона", "Spy x Family", R.drawable.poster_9, R.drawable.banner_9,
            2022, 8.5, "12+", listOf("Комедия", "Повседневность", "Экшен"),
            "Шпион Сумрак получает задание, для которого нужно создать фиктивную семью. Он удочеряет телепатку Аню и женится на наёмной убийце Йор. Никто из троих не знает правды о других, и это делает их совместную жизнь по-настоящему взрывной.",
            "Wit Studio / CloverWorks", "Онгоинг", episodes(12, 9), isNew = true),

        Anime(10, "Токийский гуль", "Tokyo Ghoul", R.drawable.poster_10, R.drawable.banner_10,
            2014, 7.8, "18+", listOf("Триллер", "Мистика", "Драма"),
            "В Токио люди живут в страхе перед гулями — существами, которые питаются человеческой плотью. После смертельной встречи студент Кэн Канэки становится полугулем и вынужден скрываться между двумя мирами, пытаясь сохранить в себе человека.",
            "Studio Pierrot", "Завершён", episodes(12, 10)),

        Anime(11, "Охотник х Охотник", "Hunter x Hunter", R.drawable.poster_11, R.drawable.banner_11,
            2011, 9.1, "16+", listOf("Приключения", "Фэнтези", "Сёнэн"),
            "Гон Фрикс хочет стать охотником, чтобы найти своего отца — легендарного исследователя. Вместе с друзьями он отправляется в путь, полный опасных испытаний, тайных организаций и способностей, которые называются Нэн.",
            "Madhouse", "Завершён", episodes(148, 11)),

        Anime(12, "Врата Штейна", "Steins;Gate", R.drawable.poster_12, R.drawable.banner_12,
            2011, 9.0, "16+", listOf("Фантастика", "Триллер", "Драма"),
            "Самопровозглашённый безумный учёный Ринтаро Окабэ и его друзья случайно создают устройство, отправляющее сообщения в прошлое. Эксперименты с временем привлекают внимание организации SERN и приводят к последствиям, которые невозможно отменить.",
            "White Fox", "Завершён", episodes(24, 12)),

        Anime(13, "Сага о Винланде", "Vinland Saga", R.drawable.poster_13, R.drawable.banner_13,
            2019, 8.8, "18+", listOf("Экшен", "Драма", "Приключения"),
            "Торфинн — сын великого воина, убитого наёмниками. Ради мести он годами сражается в дружине викингов, пока не понимает, что настоящая сила не в клинке. Его путь лежит к земле без войн — Винланду.",
            "Wit Studio", "Онгоинг", episodes(24, 13)),

        Anime(14, "Моб Психо 100", "Mob Psycho 100", R.drawable.poster_14, R.drawable.banner_14,
            2016, 8.6, "16+", listOf("Экшен", "Комедия", "Мистика"),
            "Сигэо, известный как Моб, — обычный подросток с колоссальной психической силой. Он старается подавлять эмоции, чтобы не выпустить 100% своей мощи, и мечтает стать популярным благодаря обычным человеческим качествам, а не способностям.",
            "Bones", "Завершён", episodes(12, 14)),

        Anime(15, "Провожающая в последний путь Фрирен", "Sousou no Frieren", R.drawable.poster_15, R.drawable.banner_15,
            2023, 9.3, "12+", listOf("Фэнтези", "Приключения", "Драма"),
            "Эльфийка Фрирен прожила рядом с героями целое десятилетие, но для неё это лишь мгновение. После смерти Химмеля она отправляется в новое путешествие, чтобы понять людей, время и ценность воспоминаний.",
            "Madhouse", "Онгоинг", episodes(28, 15), isNew = true)
    )

    /**
     * These are list positions, not ids, though here they coincide. Removing entries so that `all`
     * has fewer than 16 would throw IndexOutOfBoundsException while the object initializes, and
     * every later access to SampleData would then fail.
     */
    val featured: List<Anime> = listOf(all[15], all[0], all[2], all[8])
    /**
     * sortedByDescending is stable, so equal ratings keep catalog order. The list starts 9.3 (id
     * 15), 9.2 (id 6), then 9.1 with id 0 before id 11. Ids 2 and 3, both 8.9, stay in that order.
     */
    val popular: List<Anime> = all.sortedByDescending { it.rating }
    /**
     * The two parts are disjoint, so no title appears twice. With this catalog the result is ids
     * 2, 8, 9, 15, followed by the first four non-new titles 0, 1, 3, 4: eight entries in all.
     */
    val fresh: List<Anime> = all.filter { it.isNew } + all.filterNot { it.isNew }.take(4)

    /**
     * These labels are listed separately from the catalog. The first label and Романтика appear in
     * no entry's genres in `all`, while every other label matches at least one entry.
     */
    val genres = listOf(
        "Все", "Экшен", "Фэнтези", "Романтика", "Триллер", "Комедия",
        "Сёнэн", "Драма", "Приключения", "Мистика", "Фантастика"
    )

    /**
     * Titles are built from the 1-based episode number, so episode 3 is "Серия 3". Every episode
     * gets the same `duration`, which is 24 unless the caller passes another value.
     */
    private fun episodes(count: Int, seed: Int, duration: Int = 24): List<Episode> {
        // The range 1..count is empty when count is 0 or negative, so such a title gets an empty
        // episode list rather than an error. For example, episodes(12, 8) yields numbers 1 through
        // 12.
        return (1..count).map { ep ->
            Episode(ep, "Серия $ep", duration, "")
        }
    }

    /**
     * Runs a linear search and returns the first entry with that id, or null when none matches.
     * The ids in `all` are unique, so at most one entry can match.
     */
    fun byId(id: Int): Anime? = all.find { it.id == id }

    // Сначала тайтлы с наибольшим числом общих жанров
    fun similar(anime: Anime): List<Anime> =
        all.filter { it.id != anime.id }
            .sortedByDescending { it.genres.count { g -> g in anime.genres } }
            .take(8)
}
