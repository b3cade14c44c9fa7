-- The bundled study data, read by StudyRepository (and Christ): Strong's numbers on the words of
-- the King James text, a few lexicon entries, the names and places of Genesis 1-3, Psalm 23, John 1,
-- John 3 and Romans 8 with their verses, topics, the built-in commentary (Matthew Henry's Concise
-- Commentary, public domain), paragraph starts, the words of Jesus in red and the verses that point
-- to Christ. Verse ids are book * 1000000 + chapter * 1000 + verse; words are counted from 0 in the
-- order StudyRepository.words splits the verse text.

-- The Strong's number of a word of a verse; words without one have no row.
CREATE TABLE strongs (version TEXT NOT NULL, vid INTEGER NOT NULL, word INTEGER NOT NULL, strong TEXT NOT NULL,
    PRIMARY KEY (version, vid, word));
CREATE INDEX strongs_strong ON strongs (version, strong);
-- Strong's dictionary entries (public domain).
CREATE TABLE lexicon (id TEXT PRIMARY KEY, lemma TEXT NOT NULL, xlit TEXT NOT NULL, pron TEXT NOT NULL,
    derivation TEXT NOT NULL, def TEXT NOT NULL, kjv TEXT NOT NULL);
-- People and places; place is 1 for a place.
CREATE TABLE names (id INTEGER PRIMARY KEY, uid TEXT NOT NULL UNIQUE, name TEXT NOT NULL, place INTEGER NOT NULL,
    brief TEXT NOT NULL);
-- The verses that name a person or place, with the Strong's number the name has there.
CREATE TABLE name_verses (name_id INTEGER NOT NULL, vid INTEGER NOT NULL, strong TEXT, PRIMARY KEY (name_id, vid));
CREATE INDEX name_verses_vid ON name_verses (vid);
CREATE TABLE topics (id INTEGER PRIMARY KEY, title TEXT NOT NULL COLLATE NOCASE, body TEXT NOT NULL);
-- The built-in commentary: one section per verse range, paragraphs parted by a blank line.
CREATE TABLE commentary (start INTEGER NOT NULL, end INTEGER NOT NULL, body TEXT NOT NULL);
-- The verses that begin a paragraph.
CREATE TABLE paragraphs (version TEXT NOT NULL, vid INTEGER NOT NULL, PRIMARY KEY (version, vid));
-- The words of Jesus: words first_word..last_word of a verse; no last_word means to the end of the verse.
CREATE TABLE red_letters (version TEXT NOT NULL, vid INTEGER NOT NULL, first_word INTEGER NOT NULL, last_word INTEGER);
-- Verse ranges that point to Christ.
CREATE TABLE christ (start INTEGER NOT NULL, end INTEGER NOT NULL);

INSERT INTO strongs (version, vid, word, strong) VALUES
-- Genesis 1:1: In the beginning/H7225 God/H430 created/H1254 the heaven/H8064 and the earth/H776
('KJV', 1001001, 2, 'H7225'), ('KJV', 1001001, 3, 'H430'), ('KJV', 1001001, 4, 'H1254'), ('KJV', 1001001, 6, 'H8064'), ('KJV', 1001001, 9, 'H776'),
-- Genesis 1:2: And the earth/H776 was/H1961 without form/H8414 and void/H922 and darkness/H2822 was upon the face/H6440 of the deep/H8415 And the Spirit/H7307 of God/H430 moved/H7363 upon the face/H6440 of the waters/H4325
('KJV', 1001002, 2, 'H776'), ('KJV', 1001002, 3, 'H1961'), ('KJV', 1001002, 5, 'H8414'), ('KJV', 1001002, 7, 'H922'), ('KJV', 1001002, 9, 'H2822'), ('KJV', 1001002, 13, 'H6440'),
('KJV', 1001002, 16, 'H8415'), ('KJV', 1001002, 19, 'H7307'), ('KJV', 1001002, 21, 'H430'), ('KJV', 1001002, 22, 'H7363'), ('KJV', 1001002, 25, 'H6440'), ('KJV', 1001002, 28, 'H4325'),
-- Genesis 1:3: And God/H430 said/H559 Let there be/H1961 light/H216 and there was/H1961 light/H216
('KJV', 1001003, 1, 'H430'), ('KJV', 1001003, 2, 'H559'), ('KJV', 1001003, 5, 'H1961'), ('KJV', 1001003, 6, 'H216'), ('KJV', 1001003, 9, 'H1961'), ('KJV', 1001003, 10, 'H216'),
-- Genesis 2:8: And the LORD/H3068 God/H430 planted/H5193 a garden/H1588 eastward/H6924 in Eden/H5731 and there/H8033 he put/H7760 the man/H120 whom he had formed/H3335
('KJV', 1002008, 2, 'H3068'), ('KJV', 1002008, 3, 'H430'), ('KJV', 1002008, 4, 'H5193'), ('KJV', 1002008, 6, 'H1588'), ('KJV', 1002008, 7, 'H6924'), ('KJV', 1002008, 9, 'H5731'),
('KJV', 1002008, 11, 'H8033'), ('KJV', 1002008, 13, 'H7760'), ('KJV', 1002008, 15, 'H120'), ('KJV', 1002008, 19, 'H3335'),
-- Genesis 3:20: And Adam/H120 called/H7121 his wife's/H802 name/H8034 Eve/H2332 because/H3588 she/H1931 was/H1961 the mother/H517 of all/H3605 living/H2416
('KJV', 1003020, 1, 'H120'), ('KJV', 1003020, 2, 'H7121'), ('KJV', 1003020, 4, 'H802'), ('KJV', 1003020, 5, 'H8034'), ('KJV', 1003020, 6, 'H2332'), ('KJV', 1003020, 7, 'H3588'),
('KJV', 1003020, 8, 'H1931'), ('KJV', 1003020, 9, 'H1961'), ('KJV', 1003020, 11, 'H517'), ('KJV', 1003020, 13, 'H3605'), ('KJV', 1003020, 14, 'H2416'),
-- Psalm 23:1: The LORD/H3068 is my shepherd/H7462 I shall not/H3808 want/H2637
('KJV', 19023001, 1, 'H3068'), ('KJV', 19023001, 4, 'H7462'), ('KJV', 19023001, 7, 'H3808'), ('KJV', 19023001, 8, 'H2637'),
-- John 1:1: In/G1722 the beginning/G746 was/G2258 the Word/G3056 and/G2532 the Word/G3056 was/G2258 with/G4314 God/G2316 and/G2532 the Word/G3056 was/G2258 God/G2316
('KJV', 43001001, 0, 'G1722'), ('KJV', 43001001, 2, 'G746'), ('KJV', 43001001, 3, 'G2258'), ('KJV', 43001001, 5, 'G3056'), ('KJV', 43001001, 6, 'G2532'), ('KJV', 43001001, 8, 'G3056'),
('KJV', 43001001, 9, 'G2258'), ('KJV', 43001001, 10, 'G4314'), ('KJV', 43001001, 11, 'G2316'), ('KJV', 43001001, 12, 'G2532'), ('KJV', 43001001, 14, 'G3056'), ('KJV', 43001001, 15, 'G2258'),
('KJV', 43001001, 16, 'G2316'),
-- John 1:28: These/G5023 things were done/G1096 in/G1722 Bethabara/G962 beyond/G4008 Jordan/G2446 where/G3699 John/G2491 was/G2258 baptizing/G907
('KJV', 43001028, 0, 'G5023'), ('KJV', 43001028, 3, 'G1096'), ('KJV', 43001028, 4, 'G1722'), ('KJV', 43001028, 5, 'G962'), ('KJV', 43001028, 6, 'G4008'), ('KJV', 43001028, 7, 'G2446'),
('KJV', 43001028, 8, 'G3699'), ('KJV', 43001028, 9, 'G2491'), ('KJV', 43001028, 10, 'G2258'), ('KJV', 43001028, 11, 'G907'),
-- John 3:1: There was/G2258 a man/G444 of/G1537 the Pharisees/G5330 named/G3686 Nicodemus/G3530 a ruler/G758 of the Jews/G2453
('KJV', 43003001, 1, 'G2258'), ('KJV', 43003001, 3, 'G444'), ('KJV', 43003001, 4, 'G1537'), ('KJV', 43003001, 6, 'G5330'), ('KJV', 43003001, 7, 'G3686'), ('KJV', 43003001, 8, 'G3530'),
('KJV', 43003001, 10, 'G758'), ('KJV', 43003001, 13, 'G2453'),
-- John 3:16: For/G1063 God/G2316 so/G3779 loved/G25 the world/G2889 that/G5620 he gave/G1325 his/G846 only begotten/G3439 Son/G5207 that/G2443 whosoever/G3956 believeth/G4100 in/G1519 him/G846 should not/G3361 perish/G622 but/G235 have/G2192 everlasting/G166 life/G2222
('KJV', 43003016, 0, 'G1063'), ('KJV', 43003016, 1, 'G2316'), ('KJV', 43003016, 2, 'G3779'), ('KJV', 43003016, 3, 'G25'), ('KJV', 43003016, 5, 'G2889'), ('KJV', 43003016, 6, 'G5620'),
('KJV', 43003016, 8, 'G1325'), ('KJV', 43003016, 9, 'G846'), ('KJV', 43003016, 11, 'G3439'), ('KJV', 43003016, 12, 'G5207'), ('KJV', 43003016, 13, 'G2443'), ('KJV', 43003016, 14, 'G3956'),
('KJV', 43003016, 15, 'G4100'), ('KJV', 43003016, 16, 'G1519'), ('KJV', 43003016, 17, 'G846'), ('KJV', 43003016, 19, 'G3361'), ('KJV', 43003016, 20, 'G622'), ('KJV', 43003016, 21, 'G235'),
('KJV', 43003016, 22, 'G2192'), ('KJV', 43003016, 23, 'G166'), ('KJV', 43003016, 24, 'G2222'),
-- Romans 8:28: And/G1161 we know/G1492 that/G3754 all/G3956 things work together/G4903 for/G1519 good/G18 to them that love/G25 God/G2316 to them who are/G5607 the called/G2822 according/G2596 to his purpose/G4286
('KJV', 45008028, 0, 'G1161'), ('KJV', 45008028, 2, 'G1492'), ('KJV', 45008028, 3, 'G3754'), ('KJV', 45008028, 4, 'G3956'), ('KJV', 45008028, 7, 'G4903'), ('KJV', 45008028, 8, 'G1519'),
('KJV', 45008028, 9, 'G18'), ('KJV', 45008028, 13, 'G25'), ('KJV', 45008028, 14, 'G2316'), ('KJV', 45008028, 18, 'G5607'), ('KJV', 45008028, 20, 'G2822'), ('KJV', 45008028, 21, 'G2596'),
('KJV', 45008028, 24, 'G4286');

INSERT INTO lexicon (id, lemma, xlit, pron, derivation, def, kjv) VALUES
('H120', 'אָדָם', 'ʼâdâm', 'aw-dawm''', 'from H119', 'ruddy i.e. a human being (an individual or the species, mankind, etc.)', '× another, + hypocrite, + common sort, × low, man (mean, of low degree), person.'),
('H216', 'אוֹר', 'ʼôwr', 'ore', 'from H215', 'illumination or (concretely) luminary (in every sense, including lightning, happiness, etc.)', 'bright, clear, + day, light (-ning), morning, sun.'),
('H430', 'אֱלֹהִים', 'ʼĕlôhîym', 'el-o-heem''', 'plural of H433', 'gods in the ordinary sense; but specifically used (in the plural thus, especially with the article) of the supreme God; occasionally applied by way of deference to magistrates; and sometimes as a superlative', 'angels, × exceeding, God (gods) (-dess, -ly), × (very) great, judges, × mighty.'),
('H776', 'אֶרֶץ', 'ʼerets', 'eh''-rets', 'from an unused root probably meaning to be firm', 'the earth (at large, or partitively a land)', '× common, country, earth, field, ground, land, × nations, way, + wilderness, world.'),
('H1254', 'בָּרָא', 'bârâʼ', 'baw-raw''', 'a primitive root', '(absolutely) to create; (qualified) to cut down (a wood), select, feed (as formative processes)', 'choose, create (creator), cut down, dispatch, do, make (fat).'),
('H2332', 'חַוָּה', 'Chavvâh', 'khav-vaw''', 'causatively from H2331', 'life-giver; Chavvah (or Eve), the first woman', 'Eve.'),
('H5731', 'עֵדֶן', 'ʻÊden', 'ay''-den', 'the same as H5730 (masculine)', 'Eden, the region of Adam''s home', 'Eden.'),
('H7225', 'רֵאשִׁית', 'rêʼshîyth', 'ray-sheeth''', 'from the same as H7218', 'the first, in place, time, order or rank (specifically, a firstfruit)', 'beginning, chief(-est), first(-fruits, part, time), principal thing.'),
('H7462', 'רָעָה', 'râʻâh', 'raw-aw''', 'a primitive root', 'to tend a flock, i.e. pasture it; intransitively, to graze (literally or figuratively); generally to rule; by extension, to associate with (as a friend)', '× break, companion, keep company with, devour, eat up, evil entreat, feed, use as a friend, make friendship with, herdman, keep (sheep)(-er), pastor, + shearing house, shepherd, wander, waste.'),
('H8064', 'שָׁמַיִם', 'shâmayim', 'shaw-mah''-yim', 'dual of an unused singular שָׁמֶה shâmeh; from an unused root meaning to be lofty', 'the sky (as aloft; the dual perhaps alluding to the visible arch in which the clouds move, as well as to the higher ether where the celestial bodies revolve)', 'air, × astrologer, heaven(-s).'),
('G25', 'ἀγαπάω', 'agapáō', 'ag-ap-ah''-o', 'perhaps from ἄγαν ágan (much) (or compare H5689)', 'to love (in a social or moral sense)', '(be-)love(-ed). Compare G5368.'),
('G166', 'αἰώνιος', 'aiṓnios', 'ahee-o''-nee-os', 'from G165', 'perpetual (also used of past time, or past and future as well)', 'eternal, for ever, everlasting, world (began).'),
('G622', 'ἀπόλλυμι', 'apóllymi', 'ap-ol''-loo-mee', 'from G575 and the base of G3639', 'to destroy fully (reflexively, to perish, or lose), literally or figuratively', 'destroy, die, lose, mar, perish.'),
('G746', 'ἀρχή', 'archḗ', 'ar-khay''', 'from G756', '(properly abstract) a commencement, or (concretely) chief (in various applications of order, time, place, or rank)', 'beginning, corner, (at the, the) first (estate), magistrate, power, principality, principle, rule.'),
('G962', 'Βηθαβαρά', 'Bēthabará', 'bay-thab-ar-ah''', 'of Hebrew origin (H1004 and H5679)', 'ferry-house; Bethabara (i.e. Bethabarah), a place on the Jordan', 'Bethabara.'),
('G2222', 'ζωή', 'zōḗ', 'dzo-ay''', 'from G2198', 'life (literally or figuratively)', 'life(-time). Compare G5590.'),
('G2316', 'θεός', 'theós', 'theh''-os', 'of uncertain affinity', 'a deity, especially (with G3588) the supreme Divinity; figuratively, a magistrate; by Hebraism, very', '× exceeding, God, god(-ly, -ward).'),
('G2424', 'Ἰησοῦς', 'Iēsoûs', 'ee-ay-sooce''', 'of Hebrew origin (H3091)', 'Jesus (i.e. Jehoshua), the name of our Lord and two (three) other Israelites', 'Jesus.'),
('G2446', 'Ἰορδάνης', 'Iordánēs', 'ee-or-dan''-ace', 'of Hebrew origin (H3383)', 'the Jordanes (i.e. Jarden), a river of Palestine', 'Jordan.'),
('G2491', 'Ἰωάννης', 'Iōánnēs', 'ee-o-an''-nace', 'of Hebrew origin (H3110)', 'Joannes (i.e. Jochanan), the name of four Israelites', 'John.'),
('G2889', 'κόσμος', 'kósmos', 'kos''-mos', 'probably from the base of G2865', 'orderly arrangement, i.e. decoration; by implication, the world (in a wide or narrow sense, including its inhabitants, literally or figuratively (morally))', 'adorning, world.'),
('G3056', 'λόγος', 'lógos', 'log''-os', 'from G3004', 'something said (including the thought); by implication, a topic (subject of discourse), also reasoning (the mental faculty) or motive; by extension, a computation; specifically (with the article in John) the Divine Expression (i.e. Christ)', 'account, cause, communication, × concerning, doctrine, fame, × have to do, intent, matter, mouth, preaching, question, reason, + reckon, remove, say(-ing), shew, × speaker, speech, talk, thing, + none of these things move me, tidings, treatise, utterance, word, work.'),
('G3439', 'μονογενής', 'monogenḗs', 'mon-og-en-ace''', 'from G3441 and G1096', 'only-born, i.e. sole', 'only (begotten, child).'),
('G3530', 'Νικόδημος', 'Nikódēmos', 'nik-od''-ay-mos', 'from G3534 and G1218', 'victorious among his people; Nicodemus, an Israelite', 'Nicodemus.'),
('G4100', 'πιστεύω', 'pisteúō', 'pist-yoo''-o', 'from G4102', 'to have faith (in, upon, or with respect to, a person or thing), i.e. credit; by implication, to entrust (especially one''s spiritual well-being to Christ)', 'believe(-r), commit (to trust), put in trust with.'),
('G5207', 'υἱός', 'huiós', 'hwee-os''', 'apparently a primary word', 'a "son" (sometimes of animals), used very widely of immediate, remote or figuratively, kinship', 'child, foal, son.');

INSERT INTO names (id, uid, name, place, brief) VALUES
(1, 'god', 'God', 0, 'The one living God, maker of heaven and earth.'),
(2, 'adam', 'Adam', 0, 'The first man, formed by God of the dust of the ground.'),
(3, 'eve', 'Eve', 0, 'The first woman, the wife of Adam and mother of all living.'),
(4, 'eden', 'Eden', 1, 'The land in which God planted the garden where he put the first man.'),
(5, 'euphrates', 'Euphrates', 1, 'The great river, one of the four heads of the river that went out of Eden.'),
(6, 'nicodemus', 'Nicodemus', 0, 'A Pharisee and ruler of the Jews who came to Jesus by night.'),
(7, 'john-the-baptist', 'John', 0, 'John the Baptist, sent from God to bear witness of the Light.'),
(8, 'jesus', 'Jesus', 0, 'Jesus Christ, the Word made flesh, the Son of God.'),
(9, 'moses', 'Moses', 0, 'The prophet by whom the law was given to Israel.'),
(10, 'jerusalem', 'Jerusalem', 1, 'The holy city, where the temple stood.'),
(11, 'galilee', 'Galilee', 1, 'The northern region of the land of Israel, west of its sea.'),
(12, 'bethabara', 'Bethabara', 1, 'A place beyond Jordan where John was baptizing.'),
(13, 'jordan', 'Jordan', 1, 'The river of the land of Israel, from the Sea of Galilee down to the Dead Sea.'),
(14, 'nazareth', 'Nazareth', 1, 'A town of Galilee, where Jesus was brought up.'),
(15, 'aenon', 'Aenon', 1, 'A place near Salim with much water, where John was baptizing.'),
(16, 'salim', 'Salim', 1, 'A place near which lay Aenon, where John was baptizing.');

INSERT INTO name_verses (name_id, vid, strong) VALUES
-- God
(1, 1001001, 'H430'), (1, 1001002, 'H430'), (1, 1001003, 'H430'), (1, 1001004, 'H430'), (1, 1001005, 'H430'), (1, 1001006, 'H430'), (1, 1001007, 'H430'), (1, 1001008, 'H430'),
(1, 1001009, 'H430'), (1, 1001010, 'H430'), (1, 1001011, 'H430'), (1, 1001012, 'H430'), (1, 1001014, 'H430'), (1, 1001016, 'H430'), (1, 1001017, 'H430'), (1, 1001018, 'H430'),
(1, 1001020, 'H430'), (1, 1001021, 'H430'), (1, 1001022, 'H430'), (1, 1001024, 'H430'), (1, 1001025, 'H430'), (1, 1001026, 'H430'), (1, 1001027, 'H430'), (1, 1001028, 'H430'),
(1, 1001029, 'H430'), (1, 1001031, 'H430'), (1, 1002002, 'H430'), (1, 1002003, 'H430'), (1, 1002004, 'H430'), (1, 1002005, 'H430'), (1, 1002007, 'H430'), (1, 1002008, 'H430'),
(1, 1002009, 'H430'), (1, 1002015, 'H430'), (1, 1002016, 'H430'), (1, 1002018, 'H430'), (1, 1002019, 'H430'), (1, 1002021, 'H430'), (1, 1002022, 'H430'), (1, 1003001, 'H430'),
(1, 1003003, 'H430'), (1, 1003005, 'H430'), (1, 1003008, 'H430'), (1, 1003009, 'H430'), (1, 1003013, 'H430'), (1, 1003014, 'H430'), (1, 1003021, 'H430'), (1, 1003022, 'H430'),
(1, 1003023, 'H430'), (1, 43001001, 'G2316'), (1, 43001002, 'G2316'), (1, 43001006, 'G2316'), (1, 43001012, 'G2316'), (1, 43001013, 'G2316'), (1, 43001018, 'G2316'), (1, 43001029, 'G2316'),
(1, 43001034, 'G2316'), (1, 43001036, 'G2316'), (1, 43001049, 'G2316'), (1, 43001051, 'G2316'), (1, 43003002, 'G2316'), (1, 43003003, 'G2316'), (1, 43003005, 'G2316'), (1, 43003016, 'G2316'),
(1, 43003017, 'G2316'), (1, 43003018, 'G2316'), (1, 43003021, 'G2316'), (1, 43003033, 'G2316'), (1, 43003034, 'G2316'), (1, 43003036, 'G2316'), (1, 45008003, 'G2316'), (1, 45008007, 'G2316'),
(1, 45008008, 'G2316'), (1, 45008009, 'G2316'), (1, 45008014, 'G2316'), (1, 45008016, 'G2316'), (1, 45008017, 'G2316'), (1, 45008019, 'G2316'), (1, 45008021, 'G2316'), (1, 45008027, 'G2316'),
(1, 45008028, 'G2316'), (1, 45008031, 'G2316'), (1, 45008033, 'G2316'), (1, 45008034, 'G2316'), (1, 45008039, 'G2316'),
-- Adam
(2, 1002019, 'H120'), (2, 1002020, 'H120'), (2, 1002021, 'H120'), (2, 1002023, 'H120'), (2, 1003008, 'H120'), (2, 1003009, 'H120'), (2, 1003017, 'H120'), (2, 1003020, 'H120'),
(2, 1003021, 'H120'),
-- Eve
(3, 1003020, 'H2332'),
-- Eden
(4, 1002008, 'H5731'), (4, 1002010, 'H5731'), (4, 1002015, 'H5731'), (4, 1003023, 'H5731'), (4, 1003024, 'H5731'),
-- Euphrates
(5, 1002014, 'H6578'),
-- Nicodemus
(6, 43003001, 'G3530'), (6, 43003004, 'G3530'), (6, 43003009, 'G3530'),
-- John
(7, 43001006, 'G2491'), (7, 43001015, 'G2491'), (7, 43001019, 'G2491'), (7, 43001026, 'G2491'), (7, 43001028, 'G2491'), (7, 43001029, 'G2491'), (7, 43001032, 'G2491'), (7, 43001035, 'G2491'),
(7, 43001040, 'G2491'), (7, 43003023, 'G2491'), (7, 43003024, 'G2491'), (7, 43003025, 'G2491'), (7, 43003026, 'G2491'), (7, 43003027, 'G2491'),
-- Jesus
(8, 43001017, 'G2424'), (8, 43001029, 'G2424'), (8, 43001036, 'G2424'), (8, 43001037, 'G2424'), (8, 43001038, 'G2424'), (8, 43001042, 'G2424'), (8, 43001043, 'G2424'), (8, 43001045, 'G2424'),
(8, 43001047, 'G2424'), (8, 43001048, 'G2424'), (8, 43001050, 'G2424'), (8, 43003002, 'G2424'), (8, 43003003, 'G2424'), (8, 43003005, 'G2424'), (8, 43003010, 'G2424'), (8, 43003022, 'G2424'),
(8, 45008001, 'G2424'), (8, 45008002, 'G2424'), (8, 45008011, 'G2424'), (8, 45008039, 'G2424'),
-- Moses
(9, 43001017, 'G3475'), (9, 43001045, 'G3475'), (9, 43003014, 'G3475'),
-- Jerusalem
(10, 43001019, 'G2414'),
-- Galilee
(11, 43001043, 'G1056'),
-- Bethabara
(12, 43001028, 'G962'),
-- Jordan
(13, 43001028, 'G2446'), (13, 43003026, 'G2446'),
-- Nazareth
(14, 43001045, 'G3478'), (14, 43001046, 'G3478'),
-- Aenon
(15, 43003023, 'G137'),
-- Salim
(16, 43003023, 'G4530');

INSERT INTO topics (id, title, body) VALUES
(1, 'Creation', 'The making of the heavens and the earth by God, in six days: Genesis 1:1-31. The rest of the seventh day: Genesis 2:1-3. All things made by the Word: John 1:1-3. Man made in the image of God: Genesis 1:26-27; Genesis 2:7. The creature waits to be delivered from the bondage of corruption: Romans 8:19-22.'),
(2, 'New birth', 'Except a man be born again, of water and of the Spirit, he cannot see or enter the kingdom of God: John 3:3-8. Born not of blood, nor of the will of the flesh, but of God: John 1:12-13. Led by the Spirit of God as the sons of God: Romans 8:14-16.'),
(3, 'Moses', 'The law was given by Moses; grace and truth came by Jesus Christ: John 1:17. Moses wrote of Jesus of Nazareth: John 1:45. As Moses lifted up the serpent in the wilderness, so must the Son of man be lifted up: John 3:14.');
INSERT INTO topics (id, title, body) VALUES
(4, 'Jesus', 'The Word that was with God and was God, made flesh: John 1:1-14. The Lamb of God, which taketh away the sin of the world: John 1:29, 36. He taught Nicodemus that a man must be born again: John 3:1-21. The Son whom God gave, that whosoever believeth in him should not perish: John 3:16-17.');

INSERT INTO commentary (start, end, body) VALUES
(1001001, 1001002, 'The first verse of the Bible gives us a satisfying and useful account of the origin of the earth and the heavens. The faith of humble Christians understands this better than the fancy of the most learned men. From what we see of heaven and earth, we learn the power of the great Creator. And let our make and place as men, remind us of our duty as Christians, always to keep heaven in our eye, and the earth under our feet. The Son of God, one with the Father, was with him when he made the world; nay, we are often told that the world was made by him, and nothing was made without him. Oh, what high thoughts should there be in our minds, of that great God whom we worship, and of that great Mediator in whose name we pray!

And here, at the beginning of the sacred volume, we read of that Divine Spirit, whose work upon the heart of man is so often mentioned in other parts of the Bible. Observe, that at first there was nothing desirable to be seen, for the world was without form, and void; it was confusion, and emptiness. In like manner the work of grace in the soul is a new creation: and in a graceless soul, one that is not born again, there is disorder, confusion, and every evil work: it is empty of all good, for it is without God; it is dark, it is darkness itself: this is our condition by nature, till Almighty grace works a change in us.'),
(1001003, 1001005, 'God said, Let there be light; he willed it, and at once there was light. Oh, the power of the word of God! And in the new creation, the first thing that is wrought in the soul is light: the blessed Spirit works upon the will and affections by enlightening the understanding. Those who by sin were darkness, by grace become light in the Lord. Darkness would have been always upon fallen man, if the Son of God had not come and given us an understanding, 1 John 5:20. The light which God willed, he approved of. God divided the light from the darkness; for what fellowship has light with darkness? In heaven there is perfect light, and no darkness at all; in hell, utter darkness, and no gleam of light. The day and the night are the Lord''s; let us use both to his honour, by working for him every day, and resting in him every night, meditating in his law day and night.'),
(43003001, 43003008, 'Nicodemus was afraid, or ashamed to be seen with Christ, therefore came in the night. When religion is out of fashion, there are many Nicodemites. But though he came by night, Jesus bid him welcome, and hereby taught us to encourage good beginnings, although weak. And though now he came by night, yet afterward he owned Christ publicly. He did not talk with Christ about state affairs, though he was a ruler, but about the concerns of his own soul and its salvation, and went at once to them.

Our Saviour spoke of the necessity and nature of regeneration or the new birth, and at once directed Nicodemus to the source of holiness of the heart. Birth is the beginning of life; to be born again, is to begin to live anew, as those who have lived much amiss, or to little purpose. We must have a new nature, new principles, new affections, new aims. By our first birth we were corrupt, shapen in sin; therefore we must be made new creatures. No stronger expression could have been chosen to signify a great and most remarkable change of state and character. We must be entirely different from what we were before, as that which begins to be at any time, is not, and cannot be the same with that which was before. This new birth is from heaven, John 1:13, and its tendency is to heaven. It is a great change made in the heart of a sinner, by the power of the Holy Spirit. It means that something is done in us, and for us, which we cannot do for ourselves. Something is wrought, whereby such a life begins as shall last for ever. We cannot otherwise expect any benefit by Christ; it is necessary to our happiness here and hereafter.'),
(43003009, 43003013, 'Christ''s stating of the doctrine and the necessity of regeneration, it should seem, made it not clearer to Nicodemus. Thus the things of the Spirit of God are foolishness to the natural man. Many think that cannot be proved, which they cannot believe. Christ''s discourse of gospel truths, ver. 11-13, shows the folly of those who make these things strange unto them; and it recommends us to search them out. Jesus Christ is every way able to reveal the will of God to us; for he came down from heaven, and yet is in heaven. We have here a notice of Christ''s two distinct natures in one person, so that while he is the Son of man, yet he is in heaven. God is the “HE THAT IS,” and heaven is the dwelling-place of his holiness. The knowledge of this must be from above, and can be received by faith alone.'),
(43003014, 43003018, 'Jesus Christ came to save us by healing us, as the children of Israel, stung with fiery serpents, were cured and lived by looking up to the brazen serpent, Numbers 21:6-9. In this observe the deadly and destructive nature of sin. Ask awakened consciences, ask damned sinners, they will tell you, that how charming soever the allurements of sin may be, at the last it bites like a serpent. See the powerful remedy against this fatal malady. Christ is plainly set forth to us in the gospel. He whom we offended is our Peace, and the way of applying for a cure is by believing. If any so far slight either their disease by sin, or the method of cure by Christ, as not to receive Christ upon his own terms, their ruin is upon their own heads.');

INSERT INTO paragraphs (version, vid) VALUES
('KJV', 1001001), ('KJV', 1001003), ('KJV', 1001006), ('KJV', 1001009), ('KJV', 1001014), ('KJV', 1001020), ('KJV', 1001024), ('KJV', 1001026),
('KJV', 1002001), ('KJV', 1002004), ('KJV', 1002008), ('KJV', 1002015), ('KJV', 1002018),
('KJV', 1003001), ('KJV', 1003008), ('KJV', 1003014), ('KJV', 1003020), ('KJV', 1003022),
('KJV', 19023001),
('KJV', 43001001), ('KJV', 43001006), ('KJV', 43001015), ('KJV', 43001019), ('KJV', 43001029), ('KJV', 43001035), ('KJV', 43001043),
('KJV', 43003001), ('KJV', 43003009), ('KJV', 43003014), ('KJV', 43003022), ('KJV', 43003025), ('KJV', 43003031),
('KJV', 45008001), ('KJV', 45008012), ('KJV', 45008018), ('KJV', 45008028), ('KJV', 45008031);

-- John 3: Jesus speaks from "Verily" in 3:3 and 3:5 and from "Art" in 3:10, and through 3:6-8 and 3:11-21.
INSERT INTO red_letters (version, vid, first_word, last_word) VALUES
('KJV', 43003003, 6, NULL), ('KJV', 43003005, 2, NULL), ('KJV', 43003006, 0, NULL), ('KJV', 43003007, 0, NULL),
('KJV', 43003008, 0, NULL), ('KJV', 43003010, 6, NULL), ('KJV', 43003011, 0, NULL), ('KJV', 43003012, 0, NULL),
('KJV', 43003013, 0, NULL), ('KJV', 43003014, 0, NULL), ('KJV', 43003015, 0, NULL), ('KJV', 43003016, 0, NULL),
('KJV', 43003017, 0, NULL), ('KJV', 43003018, 0, NULL), ('KJV', 43003019, 0, NULL), ('KJV', 43003020, 0, NULL),
('KJV', 43003021, 0, NULL);

INSERT INTO christ (start, end) VALUES
-- all things made by the Word, and the light shining out of darkness (John 1:1-5)
(1001001, 1001003),
-- man made in the image of God (Colossians 1:15)
(1001026, 1001027),
-- the bride taken from the side of the sleeping man (Ephesians 5:30-32)
(1002021, 1002024),
-- the seed of the woman who bruises the serpent's head (Galatians 4:4)
(1003015, 1003015),
-- coats of skins made by God to cover the man and his wife
(1003021, 1003021),
-- the LORD my shepherd (John 10:11)
(19023001, 19023006);
