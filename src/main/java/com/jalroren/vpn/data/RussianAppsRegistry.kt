package com.jalroren.vpn.data

import android.content.pm.PackageManager

/**
 * Hardcoded list of popular Russian Android apps.
 *
 * Installation is checked at runtime via [PackageManager.getApplicationInfo],
 * so only the installed matches are returned.
 *
 * Categories below are for grouping in the registry only.
 */
object RussianAppsRegistry {

    /**
     * Iteration follows declaration order, because setOf keeps insertion order. So
     * installedRussianApps returns matches in this order, and installedRussianAppLabels keeps the
     * labels of the earliest-listed installed apps when it cuts the result to its limit. Moving an
     * entry up or down therefore changes which labels are shown. A package listed twice is
     * silently collapsed into one entry. The category headings and trailing notes are not read by
     * any code. With the default limit of 5, a device with eight matches yields at most five
     * labels. Fewer are returned when two packages share a label, because distinct runs before
     * take. A label lookup that throws, for instance when the package is removed between the two
     * calls, is dropped rather than failing the list.
     */
    val packages: Set<String> = setOf(
        // --- Banks ---
        "ru.sberbankmobile",           // Сбер Онлайн
        "ru.sber.android.app",
        "com.sberbank.online",
        "ru.sberbank.spasibo",         // Спасибо (программа лояльности)
        "ru.tinkoff.bank",             // Т-Банк
        "ru.tinkoff.investing",        // Т-Инвестиции
        "com.idamob.tinkoff.android",  // T-Bank (legacy)
        "ru.alfabank.mobile.android",
        "ru.alfabank.oavdo.amc",
        "ru.vtb24.mobilebanking.android",  // ВТБ Онлайн
        "ru.gazprombank.android.mobilebank.app",
        "ru.psbank.psbmobile",
        "ru.raiffeisennews",
        "ru.raiffeisen.mobile.new",
        "ru.rosbank.android",
        "ru.rshb.dbo.android",         // РСХБ Онлайн
        "ru.uralsib.mobile",
        "ru.uralsib",
        "ru.mkb.mobile",
        "ua.privatbank.ap24",
        "ru.akbars.app",
        "ru.akbars.mobile",
        "ru.bspb",
        "com.openbank",
        "ru.sovcombank.halva",         // Совкомбанк
        "ru.qiwi.android",

        // --- Bank alt-apps ---
        "com.idamob.tinkoff",

        // --- Payment systems / fintech ---
        "ru.yoo.money",
        "ru.mts.bank",
        "ru.tcsbank.cardstest",
        "ru.rostel",

        // --- State services ---
        "ru.gosuslugi.app",            // Госуслуги
        "ru.fns.fl",                   // ФНС ЛК физлица
        "ru.fns.vpravila",
        "ru.mos.metro",                // Метро Москвы
        "ru.mos.mobile",
        "ru.gibddrf.gosuslugi.gibdd",
        "ru.mvd.gosuslugi.app",        // МВД
        "ru.csi.fns.lknpd",            // Налог для самозанятых
        "ru.gosuslugi.dom",
        "ru.gosuslugi.spb",

        // --- Big tech, services ---
        "ru.cdek.cdekclient",
        "ru.russianpost.russianpostapp",
        "ru.russianpost.client",
        "ru.yandex.taxi",              // Яндекс Go
        "ru.yandex.market",
        "ru.beru.android",
        "ru.yandex.searchapp",         // Яндекс приложение
        "ru.yandex.yandexmaps",
        "com.yandex.browser",
        "ru.yandex.mail",
        "ru.yandex.disk",
        "com.yandex.passport",
        "ru.kinopoisk",
        "ru.yandex.music",
        "com.yandex.zen",
        "ru.yandex.weatherplugin",
        "ru.yandex.translate",
        "ru.yandex.yandexnavi",
        "com.yandex.launcher",
        "ru.yandex.metro",
        "ru.yandex.rasp",
        "ru.yandex.tv",
        "com.yandex.toloka.androidapp",
        "ru.yandex.taximeter",
        "ru.yandex.eda.legacy",

        // --- VK group ---
        "com.vkontakte.android",
        "com.vk.id",
        "ru.mail.mailapp",
        "ru.mail.cloud",
        "ru.mail.search",
        "ru.ok.android",               // Одноклассники
        "com.icq.mobile.client",
        "ru.mail.my.com",
        "ru.ok.live",
        "com.vk.calls",
        "com.vk.im",

        // --- E-commerce ---
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.aliexpress.buyer",
        "ru.lamoda.lamoda",
        "ru.dns.shop",
        "ru.utkonos.app",
        "com.eldorado.app",            // El'Dorado
        "ru.mvideo.shopper",           // М.Видео
        "ru.mts.shop",                 // МТС
        "ru.ulmart.android",
        "ru.svyaznoy.app",
        "ru.detmir.dmbonus",           // Детский мир
        "ru.sportmaster.android",
        "com.kuper.android",           // Купер (доставка продуктов)
        "ru.metro.cc",                 // Метро кэш
        "ru.lenta.lentochka",          // Лента
        "ru.perekrestok.app",          // Перекрёсток
        "ru.x5.foodtech",
        "ru.vkusvill.android",         // Вкусвилл
        "ru.bristol.app",              // Бристоль
        "ru.5ka.app",                  // Пятёрочка

        // --- Delivery / mobility ---
        "com.citymobil.passenger",     // Ситимобил
        "com.citymobil",
        "com.maximtaxi.client",
        "ru.yourtaxi.passenger",
        "ru.delimobil",
        "ru.youdrive.android",
        "ru.belkacar.client",
        "ru.foodfox.client",
        "com.deliveryclub",
        "ru.dodopizza.app",
        "ru.kfc.kfcrussia",
        "com.burgerking.bkapp",
        "ru.papajohns.android",
        "ru.sushiwok.client",
        "ru.tanuki.app",

        // --- Авиа / Ж/Д ---
        "ru.aeroflot",
        "ru.s7airlines.android",
        "ru.utair.android",
        "ru.rzd.pass",                 // РЖД Пассажирам
        "ru.pobeda.android",           // Победа
        "ru.aviasales.searchform",
        "ru.aviasales",
        "ru.tutu.app",                 // ТУТУ
        "ru.tutu.tutu_trains",
        "com.simargl.aeroflot",

        // --- Телеком / Интернет ---
        "ru.beeline.services",
        "ru.megafon.mlk",
        "ru.mts.mymts",
        "ru.tele2.mytele2",
        "ru.yota",
        "ru.rostel.lk",
        "ru.dom.ru",

        // --- Мультимедиа / стриминг ---
        "ru.megogo",
        "ru.ivi.client",
        "com.rutube.app",
        "ru.kassir.android",
        "tv.smotreshka",               // Смотрёшка
        "ru.start",
        "ru.kion.android",
        "ru.more.tv",
        "ru.premier.android",
        "com.zvuk.mobile",
        "com.vk.vkmusic",              // ВК Музыка
        "ru.rt.video.app.tv",
        "com.tv1000.android",

        // --- Работа / HR ---
        "ru.hh.android",
        "ru.superjob.client",
        "com.avito.android",
        "ru.cian.android",
        "ru.tiu.app",
        "com.youla.android",
        "ru.domclick.mobile",
        "ru.yandex.realty",
        "ru.rambler.news",
        "ru.skbkontur.diadoc",
        "ru.skbkontur.elba",

        // --- IoT / Utilities ---
        "ru.lifepay.merchant",         // LifePay
        "ru.megafon.tv",

        // --- Investing / sports ---
        "ru.bcs.broker.mobile",        // БКС Мир инвестиций
        "ru.tradingview.android",
        "ru.sportexpress.android",
        "ru.championat.app",
        "ru.matchtv.android",
    )

    /**
     * Returns the subset of [packages] that are installed on this device.
     */
    fun installedRussianApps(pm: PackageManager): List<String> =
        packages.filter {
            // Flags 0 only asks whether the package exists, so each listed package costs one
            // lookup and the whole set is always checked, even when just a few labels are wanted
            // later. NameNotFoundException means not installed. On Android 11 and later it is also
            // thrown for packages this app is not allowed to see, so they count as absent. Any
            // other exception propagates to the caller.
            try { pm.getApplicationInfo(it, 0); true }
            catch (e: PackageManager.NameNotFoundException) { false }
        }

    /** Distinct display labels of at most [limit] installed apps. */
    fun installedRussianAppLabels(pm: PackageManager, limit: Int = 5): List<String> =
        installedRussianApps(pm).asSequence()
            .mapNotNull { pkg ->
                runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                    .getOrNull()
            }
            .distinct()
            .take(limit)
            .toList()
}
