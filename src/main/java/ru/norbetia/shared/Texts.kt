package ru.norbetia.shared

import ru.norbetia.shared.ui.S

/** The screens' wording for one skin family. Lists are indexed by the readers: 5 tabs, 3 slides, 3 wrap steps. */
class Texts(
    val tabs: List<String>,
    val slides: List<Pair<String, String>>,
    val wrapSteps: List<Pair<String, String>>,
    val slogan: String,
    val codeLabel: String,
    val codeHint: String,
    val helloSub: String,
    val shiftTitle: String,
    val startShift: String,
    val startShiftSub: String,
    val recLabel: String,
    val pausedTitle: String,
    val endShift: String,
    val pauseClient: String,
    val toastPaused: String,
    val toastAllowMobileOn: String,
    val toastAllowMobileOff: String,
    val goalHow: String,
    val goalDoneSuffix: String,
    val bigHow: String,
)

private val Barber = Texts(
    tabs = listOf("Смена", "Сегодня", "Разбор", "Цель", "Профиль"),
    slides = listOf(
        "Жми «Начать смену»" to "Телефон в кармане пишет смену кусками по 30 секунд и сам выгружает их на сервер.",
        "Вечером — разбор" to "Что зашло клиентам, где упустил допродажу и что сказать в следующий раз.",
        "Держи серию" to "Пиши каждую смену, закрывай миссии и иди к своей цифре месяца.",
    ),
    wrapSteps = listOf(
        "Выгружаю записи" to "Отправляю последние куски смены",
        "Разбираю смену" to "Ищу удачные моменты и места роста",
        "Смена закрыта" to "Разбор будет готов к вечеру",
    ),
    slogan = "Каждая смена — шаг вверх",
    codeLabel = "КОД МАСТЕРА",
    codeHint = "Код выдаёт администратор салона",
    helloSub = "Коротко — как это работает.",
    shiftTitle = "Смена",
    startShift = "НАЧАТЬ\nСМЕНУ",
    startShiftSub = "",
    recLabel = "ЗАПИСЬ",
    pausedTitle = "ЗАПИСЬ НА ПАУЗЕ",
    endShift = "ЗАВЕРШИТЬ\nСМЕНУ",
    pauseClient = "Пауза для клиента",
    toastPaused = "Пауза. Клиента не пишем.",
    toastAllowMobileOn = "Окей, выгружаем через мобильный",
    toastAllowMobileOff = "Выгрузка только по Wi-Fi",
    goalHow = "Предлагай допуслугу каждому второму и записывай на следующий визит прямо в кресле — так разрыв закроется быстрее.",
    goalDoneSuffix = " за месяц. Ставь планку выше!",
    bigHow = "Откладывай с каждой смены — по темпу посчитаю, когда соберёшь.",
)

private val Dental = Texts(
    tabs = listOf("Приём", "Сегодня", "Разбор", "Цель", "Профиль"),
    slides = listOf(
        "Начни приём" to "Телефон рядом пишет разговор с пациентом кусками по 30 секунд и сам их выгружает.",
        "Вечером — разбор" to "Где пациент сомневался, что помогло объяснить план лечения и что сказать в следующий раз.",
        "Держи серию" to "Записывай каждый приём и закрывай миссии — рост видно по неделям.",
    ),
    wrapSteps = listOf(
        "Выгружаю записи" to "Отправляю последние фрагменты приёма",
        "Разбираю приём" to "Ищу сильные моменты и места роста",
        "Приём завершён" to "Разбор будет готов к вечеру",
    ),
    slogan = "Разговор с пациентом — тоже лечение",
    codeLabel = "КОД ВРАЧА",
    codeHint = "",
    helloSub = "Коротко — как это работает на приёме.",
    shiftTitle = "Приём",
    startShift = "Начать приём",
    startShiftSub = "запись пойдёт сразу",
    recLabel = "Идёт запись",
    pausedTitle = "ЗАПИСЬ НА ПАУЗЕ",
    endShift = "Завершить\nприём",
    pauseClient = "Пауза для пациента",
    toastPaused = "Пауза. Разговор не пишем.",
    toastAllowMobileOn = "Окей, выгружаем через мобильный",
    toastAllowMobileOff = "Выгрузка только по Wi-Fi",
    goalHow = "Объясняй пациенту весь план лечения и записывай на следующий этап прямо в кабинете — так разрыв закроется быстрее.",
    goalDoneSuffix = " за месяц. Ставь планку выше!",
    bigHow = "Откладывай с каждого приёма — по темпу посчитаю, когда соберёшь.",
)

/** Texts of the current skin; reading S keeps them in step with a skin switch. */
val c: Texts get() = if (S.dental) Dental else Barber
@get:JvmName("getTextsC")
val C: Texts get() = c
