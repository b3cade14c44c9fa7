-- The built-in Bible A–Z (the `az` pack, study/az.db): one article per subject, keyed by its A–Z key
-- (BibleAZ.key of its title), for the people, places and subjects of the bundled chapters (Genesis 1-3,
-- Psalm 23, John 1 and 3, Romans 8). Read by AzData.
--   kind: what the subject is (compound kinds joined by " · "); line: one line under the title;
--   say: how to say the name; summary: the line the A–Z listing shows;
--   facts: one "label|value" pair a line; picture: an illustration file or a customs picture key;
--   map: a Bible map id; body: paragraphs parted by a blank line, with [[key|label]] links to other
--   subjects and Bible references in the text; verses: references joined by "; "; sources: the credit.
CREATE TABLE articles (key TEXT PRIMARY KEY, title TEXT NOT NULL, kind TEXT NOT NULL, line TEXT NOT NULL,
    say TEXT NOT NULL, summary TEXT NOT NULL, facts TEXT NOT NULL, picture TEXT NOT NULL, map TEXT NOT NULL,
    body TEXT NOT NULL, verses TEXT NOT NULL, sources TEXT NOT NULL);

INSERT INTO articles (key, title, kind, line, say, summary, facts, picture, map, body, verses, sources) VALUES
('adam', 'Adam', 'Person', 'The first man', 'AD-um',
 'The first man, formed by God of the dust of the ground and set in the garden of Eden.',
 'Made|On the sixth day, in the image of God (Genesis 1:26-27)
Wife|Eve
Home|The garden of Eden, then the ground outside it',
 '', '',
 'God formed man of the dust of the ground, and breathed into his nostrils the breath of life; and man became a living soul (Genesis 2:7). His name is the Hebrew word for man, and it sounds like the word for the ground he was taken from.

God put him in the garden of [[eden|Eden]] to dress it and to keep it, and told him not to eat of the tree of the knowledge of good and evil (Genesis 2:15-17). Adam gave names to every living creature, and God made a woman from his rib and brought her to him (Genesis 2:19-23).

When he ate of the tree at his wife''s word, the ground was cursed for his sake, and he was sent out of the garden to till it (Genesis 3:17-23). Through the one man sin entered the world; Romans 8 looks ahead to the day when the creation itself is set free from the bondage of corruption (Romans 8:19-22).',
 'Genesis 1:26-28; Genesis 2:7; Genesis 2:15-23; Genesis 3:6-24', 'Scripture (King James Version)'),

('eve', 'Eve', 'Person', 'The first woman, “the mother of all living”', 'EEV',
 'The first woman, made from Adam''s rib; Adam named her Eve because she was the mother of all living.',
 'Husband|Adam
Named|Genesis 3:20',
 '', '',
 'God said it was not good that the man should be alone, and made a help meet for him. He caused a deep sleep to fall on Adam, took one of his ribs, and made a woman of it (Genesis 2:18-22). Adam called her Woman, because she was taken out of Man (Genesis 2:23).

The [[serpent|serpent]] beguiled her, and she ate of the fruit of the forbidden tree and gave also to her husband (Genesis 3:1-6). God said that her seed should bruise the serpent''s head (Genesis 3:15). Adam called her name Eve, a name like the Hebrew word for living, because she was the mother of all living (Genesis 3:20).',
 'Genesis 2:18-25; Genesis 3:1-20', 'Scripture (King James Version)'),

('eden', 'Eden', 'Place', 'The land where God planted a garden for the man', 'EE-dun',
 'The land in the east where God planted the garden for the first man and woman.',
 'Rivers|Pison, Gihon, Hiddekel and Euphrates (Genesis 2:10-14)
Kept by|Cherubims and a flaming sword (Genesis 3:24)',
 '1-2-8', 'eden',
 'The LORD God planted a garden eastward in Eden, and there he put the man whom he had formed (Genesis 2:8). Every tree that is pleasant to the sight and good for food grew there, with the [[tree of life|tree of life]] in the midst of the garden, and the tree of knowledge of good and evil (Genesis 2:9).

A river went out of Eden to water the garden and parted into four heads: Pison, Gihon, Hiddekel and [[euphrates|Euphrates]] (Genesis 2:10-14). After the fall God drove the man out, and placed cherubims at the east of the garden to keep the way of the tree of life (Genesis 3:23-24).',
 'Genesis 2:8-17; Genesis 3:22-24', 'Scripture (King James Version)'),

('jesus', 'Jesus Christ', 'Person', 'The Word made flesh, the Son of God', 'JEE-zus',
 'Jesus of Nazareth, the Word made flesh, the Lamb of God and the Christ.',
 'Called|The Word, the Lamb of God, Rabbi, the Son of God, the King of Israel (John 1)
Home town|Nazareth, in Galilee (John 1:45-46)',
 '', '',
 'John begins his Gospel before time: in the beginning was the [[word|Word]], and the Word was God; and the Word was made flesh, and dwelt among us (John 1:1, 14). The law was given by [[moses|Moses]], but grace and truth came by Jesus Christ (John 1:17).

John the Baptist pointed to him as the [[lamb of god|Lamb of God]], which taketh away the sin of the world (John 1:29). His first disciples called him Rabbi and found in him the Messias (John 1:38-41). To [[nicodemus|Nicodemus]] he spoke of the [[new birth|new birth]] and of God who so loved the world that he gave his only begotten Son (John 3:3-16).

Paul writes that there is no condemnation to them which are in Christ Jesus, and that nothing shall separate us from the love of God which is in Christ Jesus our Lord (Romans 8:1, 38-39).',
 'John 1:1-18; John 1:29-51; John 3:1-21; Romans 8:1-4; Romans 8:31-39', 'Scripture (King James Version)'),

('john', 'John', 'Person', 'A name borne by several men of the New Testament', 'JON',
 'John the Baptist, who bore witness of the Light, and John the apostle, who wrote the fourth Gospel.',
 'Best known|John the apostle, the son of Zebedee
In John 1 and 3|John the Baptist',
 '', '',
 'The best known John is the apostle, the son of Zebedee and brother of James, one of the Twelve. He is held to be the disciple whom Jesus loved and the writer of the Gospel that bears his name, though he never names himself in it.

The John named in John 1 and 3 is another man: John the Baptist, sent from God to bear witness of the Light (John 1:6-8). He said he was not the Christ but the voice of one crying in the wilderness (John 1:19-23), baptized in Bethabara beyond [[jordan|Jordan]] and in Aenon near Salim (John 1:28; John 3:23), and pointed his own disciples to Jesus (John 1:35-37). He must increase, but I must decrease (John 3:30).',
 'John 1:6-8; John 1:15-36; John 3:23-36', 'Scripture (King James Version)'),

('nicodemus', 'Nicodemus', 'Person', 'A Pharisee who came to Jesus by night', 'nik-oh-DEE-mus',
 'A Pharisee and ruler of the Jews who came to Jesus by night and heard that a man must be born again.',
 'Party|The Pharisees
Office|A ruler of the Jews and a master of Israel (John 3:1, 10)',
 '', '',
 'Nicodemus came to Jesus by night and owned that he was a teacher come from God, for no man could do his miracles except God were with him (John 3:1-2). Jesus answered that except a man be born again he cannot see the kingdom of God (John 3:3).

Nicodemus asked how a man can be born when he is old; Jesus spoke of being born of water and of the Spirit, and of the wind that bloweth where it listeth (John 3:4-8). It is to him that Jesus said, “For God so loved the world, that he gave his only begotten Son” (John 3:16). See [[new birth|New birth]].',
 'John 3:1-21', 'Scripture (King James Version)'),

('moses', 'Moses', 'Person', 'The prophet by whom the law was given', 'MOH-ziz',
 'The prophet of Israel by whom the law was given; he wrote of Jesus, and lifted up the serpent in the wilderness.',
 'Known for|The law given at Sinai',
 '', '',
 'John sets Moses beside Christ: the law was given by Moses, but grace and truth came by Jesus Christ (John 1:17). Philip told Nathanael that they had found him of whom Moses in the law, and the prophets, did write (John 1:45).

Jesus told Nicodemus that as Moses lifted up the [[serpent|serpent]] in the wilderness, even so must the Son of man be lifted up, that whosoever believeth in him should not perish (John 3:14-15).',
 'John 1:17; John 1:45; John 3:14-15', 'Scripture (King James Version)'),

('word', 'The Word', 'Teaching', 'The name John gives the Son of God', '',
 'The name John gives the Son: he was with God in the beginning, all things were made by him, and he was made flesh.',
 'Greek|Logos',
 '', '',
 'In the beginning was the Word, and the Word was with God, and the Word was God. All things were made by him; and without him was not any thing made that was made (John 1:1-3). John begins his Gospel with the words that begin Genesis (Genesis 1:1): God made the world by speaking, and the Word by whom he spoke is his Son. See [[creation|Creation]].

In him was life, and the life was the light of men (John 1:4). The Word was made flesh, and dwelt among us, full of grace and truth (John 1:14): the Word is [[jesus|Jesus Christ]].',
 'John 1:1-5; John 1:14; Genesis 1:1-3', 'Scripture (King James Version)'),

('creation', 'Creation', 'Teaching', 'God made the heavens and the earth', '',
 'God made the heavens and the earth and all that is in them in six days, and rested on the seventh.',
 'Days|Six days of work and a day of rest (Genesis 1:1-2:3)',
 '', '',
 'In the beginning God created the heaven and the earth (Genesis 1:1). He spoke, and there was light; in six days he made the firmament, the dry land, the lights of heaven, the creatures of the sea and the air and the land, and last of all man in his own image (Genesis 1:3-27). He saw every thing that he had made, and behold, it was very good (Genesis 1:31).

On the seventh day God ended his work and rested, and blessed the seventh day (Genesis 2:2-3); see [[sabbath|Sabbath]]. John tells that all things were made by the [[word|Word]] (John 1:3), and Paul that the whole creation groans, waiting to be delivered into the glorious liberty of the children of God (Romans 8:19-22).',
 'Genesis 1:1-31; Genesis 2:1-7; John 1:1-3; Romans 8:19-22', 'Scripture (King James Version)'),

('new birth', 'New birth', 'Teaching', 'Born again, of water and of the Spirit', '',
 'Except a man be born again, of water and of the Spirit, he cannot see the kingdom of God.',
 'Taught to|Nicodemus (John 3:1-8)',
 '', '',
 'Jesus told [[nicodemus|Nicodemus]] that except a man be born again, he cannot see the kingdom of God; that which is born of the flesh is flesh, and that which is born of the Spirit is spirit (John 3:3-6). The word translated “again” also means “from above”.

John says the same of all who receive Christ: they are born, not of blood, nor of the will of the flesh, nor of the will of man, but of God (John 1:12-13). Paul speaks of those who are led by the Spirit of God as the sons of God (Romans 8:14); see [[adoption|Adoption]].',
 'John 3:1-8; John 1:12-13; Romans 8:14-16', 'Scripture (King James Version)'),

('adoption', 'Adoption', 'Teaching · Custom', 'Taken in as sons and heirs', '',
 'God takes believers as his own sons and heirs: they cry Abba, Father, and wait for the redemption of the body.',
 'Roman custom|An adopted son took the father''s name and became his full heir',
 '', '',
 'In Roman law an adopted son left his old family, took his new father''s name, and became his heir with all the rights of a son born in the house. Paul uses the custom for what God does for those who believe.

Ye have received the Spirit of adoption, whereby we cry, Abba, Father; the Spirit beareth witness with our spirit that we are the children of God, and if children, then heirs, joint-heirs with Christ (Romans 8:15-17). The adoption is not yet complete: we wait for it, to wit, the redemption of our body (Romans 8:23). See [[new birth|New birth]].',
 'Romans 8:14-17; Romans 8:23', 'Scripture (King James Version)'),

('shepherd', 'Shepherd', 'Symbol · Custom', 'One who feeds, leads and guards a flock', '',
 'One who feeds, leads and guards a flock; the LORD is the shepherd of his people.',
 'Tools|The rod and the staff (Psalm 23:4)',
 'shepherd', '',
 'A shepherd in Israel led his sheep rather than drove them, found them grass and water, and stayed with them day and night. David had kept his father''s sheep before he was king.

The LORD is my shepherd; I shall not want (Psalm 23:1). The psalm walks with the sheep through green pastures and still waters, through the valley of the shadow of death, comforted by the shepherd''s rod and staff, and then sits down as a guest at the LORD''s table (Psalm 23:2-6); see [[anointing|Anointing]].',
 'Psalm 23:1-6', 'Scripture (King James Version)'),

('lamb of god', 'Lamb of God', 'Symbol', 'The lamb that takes away the sin of the world', '',
 'John the Baptist''s name for Jesus: the lamb that God provides, which taketh away the sin of the world.',
 'Said by|John the Baptist (John 1:29, 36)',
 '', '',
 'Lambs were offered every morning and evening in the temple, and a lamb was killed for every house at the Passover. When John the Baptist saw [[jesus|Jesus]] coming, he said, Behold the Lamb of God, which taketh away the sin of the world (John 1:29).

The next day he said it again to two of his disciples, and they left him to follow Jesus (John 1:35-37).',
 'John 1:29-37', 'Scripture (King James Version)'),

('serpent', 'Serpent', 'Animal · Symbol', 'The tempter in Eden; the brass serpent lifted up', '',
 'The serpent, more subtil than any beast of the field, tempted Eve in Eden; the brass serpent lifted up by Moses pictures Christ on the cross.',
 'Cursed|Above every beast of the field (Genesis 3:14)',
 '1-3-23', '',
 'The serpent was more subtil than any beast of the field which the LORD God had made. It questioned God''s word to the woman and told her she would not surely die (Genesis 3:1-5). God cursed it and said that the woman''s seed should bruise its head (Genesis 3:14-15).

In the wilderness the people were bitten by fiery serpents, and those who looked at the serpent of brass that [[moses|Moses]] set on a pole lived. Jesus told Nicodemus that so must the Son of man be lifted up (John 3:14-15).',
 'Genesis 3:1-15; John 3:14-15', 'Scripture (King James Version)'),

('tree of life', 'Tree of life', 'Plant · Symbol', 'The tree in the midst of the garden of Eden', '',
 'The tree in the midst of the garden of Eden; after the fall its way was kept by cherubims and a flaming sword.',
 'Stood|In the midst of the garden (Genesis 2:9)',
 '', '',
 'Out of the ground God made every tree to grow that is pleasant to the sight and good for food, the tree of life also in the midst of the garden (Genesis 2:9).

After the man had eaten of the tree of knowledge, God sent him out of [[eden|Eden]], lest he put forth his hand and take also of the tree of life, and eat, and live for ever; cherubims and a flaming sword kept its way (Genesis 3:22-24).',
 'Genesis 2:9; Genesis 3:22-24', 'Scripture (King James Version)'),

('sabbath', 'Sabbath', 'Custom', 'The seventh day, blessed and made holy', 'SAB-uth',
 'The seventh day of the week, which God blessed and sanctified because in it he rested from all his work.',
 'Day|The seventh day of the week',
 '', '',
 'On the seventh day God ended his work which he had made; and he rested on the seventh day, and God blessed the seventh day, and sanctified it (Genesis 2:2-3). The word sabbath means rest.

The law given by Moses made the seventh day a day of rest for Israel, their servants, their strangers and their cattle, in memory of the [[creation|creation]].',
 'Genesis 2:1-3', 'Scripture (King James Version)'),

('anointing', 'Anointing', 'Custom', 'Oil poured on the head of a guest, a priest or a king', '',
 'Pouring oil on the head: a host''s honour to a guest, and the sign that set apart priests and kings.',
 'In Psalm 23|Thou anointest my head with oil (Psalm 23:5)',
 'anointing', '',
 'In a dry land a host poured sweet oil on the head of an honoured guest, as he spread his table and filled his cup. Thou preparest a table before me in the presence of mine enemies: thou anointest my head with oil; my cup runneth over (Psalm 23:5).

Priests and kings were anointed to set them apart for God. Messias, or Messiah, means the anointed one, in Greek the Christ (John 1:41); see [[jesus|Jesus Christ]].',
 'Psalm 23:5; John 1:41', 'Scripture (King James Version)'),

('genesis', 'Genesis', 'Book of the Bible', 'The book of beginnings', 'JEN-uh-sis',
 'The first book of the Bible: the making of the world, the fall of man, the flood, and the fathers of Israel.',
 'Place|The first book of the Law of Moses
Chapters|50',
 '', '',
 'Genesis means beginning, and the book opens with the words In the beginning God created the heaven and the earth (Genesis 1:1). Its first chapters tell of the [[creation|creation]], of [[adam|Adam]] and [[eve|Eve]] in the garden of [[eden|Eden]], and of the fall (Genesis 1-3).

Already in the curse on the [[serpent|serpent]] there is a promise: the seed of the woman shall bruise its head (Genesis 3:15). The rest of the book follows the families of Noah, Abraham, Isaac, Jacob and Joseph.',
 'Genesis 1:1; Genesis 2:7; Genesis 3:15', 'Scripture (King James Version)'),

('psalms', 'Psalms', 'Book of the Bible', 'The songs and prayers of Israel', 'SAHMZ',
 'The hundred and fifty songs and prayers of Israel, many of them by David, among them the shepherd psalm, Psalm 23.',
 'Psalms|150
Best known|Psalm 23, The LORD is my shepherd',
 '', '',
 'The Psalms are the songs and prayers of Israel, sung in the temple and prayed ever since. Many bear the name of David, who had been a [[shepherd|shepherd]] before he was king.

Psalm 23 speaks of the LORD as a shepherd who leads his sheep to green pastures and still waters and walks with them through the valley of the shadow of death, and as a host who anoints his guest''s head with oil (Psalm 23:1-6).',
 'Psalm 23:1-6', 'Scripture (King James Version)'),

('gospel of john', 'Gospel of John', 'Book of the Bible', 'That ye might believe that Jesus is the Christ', '',
 'The fourth Gospel, written that its readers might believe that Jesus is the Christ, the Son of God.',
 'Writer|Held to be John the apostle
Chapters|21',
 '', '',
 'John''s Gospel begins before creation with the [[word|Word]], who was God and was made flesh (John 1:1-14). It tells of the witness of John the Baptist and the first disciples (John 1:19-51) and of the night talk with [[nicodemus|Nicodemus]] about the [[new birth|new birth]] (John 3:1-21).

It holds the best known verse of the Bible: For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life (John 3:16).',
 'John 1:1-18; John 3:16', 'Scripture (King James Version)'),

('romans', 'Romans', 'Book of the Bible', 'Paul''s letter to the church at Rome', 'ROH-munz',
 'Paul''s letter to the believers at Rome, setting out the gospel of God''s righteousness by faith; chapter 8 is its life in the Spirit.',
 'Writer|Paul the apostle
Chapters|16',
 '', '',
 'Paul wrote to the believers at Rome before he had been there, to set out the gospel he preached. Its eighth chapter begins, There is therefore now no condemnation to them which are in Christ Jesus (Romans 8:1).

The chapter speaks of life in the Spirit, of [[adoption|adoption]] as sons of God, of the whole [[creation|creation]] waiting to be set free, and ends: nothing shall be able to separate us from the love of God, which is in Christ Jesus our Lord (Romans 8:38-39).',
 'Romans 8:1-4; Romans 8:14-23; Romans 8:35-39', 'Scripture (King James Version)');
