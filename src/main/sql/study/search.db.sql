-- The search database that SmartSearch reads to answer a typed question, for the chapters the
-- bundled King James text holds (Genesis 1-3, Psalm 23, John 1, John 3 and Romans 8).
-- Verse ids are book * 1000000 + chapter * 1000 + verse; refs and ids are comma-separated ids or
-- id ranges (first-last).

-- Another word to search along with a word.
CREATE TABLE synonym (word TEXT NOT NULL, alt TEXT NOT NULL);
-- The forms of a word (itself among them).
CREATE TABLE wordgroup (form TEXT NOT NULL, alt TEXT NOT NULL);
CREATE INDEX wordgroup_form ON wordgroup (form);
-- The Strong's numbers an English word renders, with how often it renders each.
CREATE TABLE family (form TEXT NOT NULL, strong TEXT NOT NULL, uses INTEGER NOT NULL);
CREATE INDEX family_form ON family (form);
-- The verses where a Strong's number stands.
CREATE TABLE lemma (strong TEXT PRIMARY KEY, ids TEXT NOT NULL);
-- The subheadings of a topic of the study database (topics.id), with their verses.
CREATE TABLE nave_sub (topic INTEGER NOT NULL, label TEXT NOT NULL, refs TEXT NOT NULL, ord INTEGER NOT NULL);
-- How many readers marked a verse.
CREATE TABLE weight (id INTEGER PRIMARY KEY, votes INTEGER NOT NULL);
-- Notes on verses (kind commentary, christ, reflection or glance) and their words, found through notes_fts.
CREATE TABLE notes (id INTEGER PRIMARY KEY, kind TEXT NOT NULL, ranges TEXT NOT NULL, title TEXT NOT NULL);
CREATE VIRTUAL TABLE notes_fts USING fts4 (body);
-- The topic list: the phrases that name a topic and its Strong's numbers (space-separated),
-- with its meanings in topic_meaning.
CREATE TABLE topic_list (id INTEGER PRIMARY KEY, name TEXT NOT NULL, phrases TEXT NOT NULL, strongs TEXT NOT NULL);
CREATE TABLE topic_meaning (topic INTEGER NOT NULL, label TEXT NOT NULL, refs TEXT NOT NULL, ord INTEGER NOT NULL);
-- The Strong's numbers an English word or phrase means.
CREATE TABLE meaning (word TEXT NOT NULL, strong TEXT NOT NULL);
CREATE INDEX meaning_word ON meaning (word);
-- Strong's numbers of the same family.
CREATE TABLE related (strong TEXT NOT NULL, other TEXT NOT NULL);
-- A Hebrew or Greek spelling folded by SmartSearch.spellingKey, with the Strong's number it stands for.
CREATE TABLE spelling (key TEXT NOT NULL, strong TEXT NOT NULL, uses INTEGER NOT NULL);

INSERT INTO synonym (word, alt) VALUES
('light', 'lighteth'), ('born', 'birth');

INSERT INTO wordgroup (form, alt) VALUES
('light', 'light'), ('light', 'lights'), ('lights', 'light'), ('lights', 'lights'),
('born', 'born'), ('born', 'borne'), ('birth', 'birth'), ('birth', 'births'),
('believe', 'believe'), ('believe', 'believeth'), ('believe', 'believed'), ('believe', 'believing');

INSERT INTO family (form, strong, uses) VALUES
('light', 'H216', 120), ('light', 'G5457', 73), ('lights', 'H3974', 19),
('born', 'G1080', 97), ('again', 'G509', 13), ('believe', 'G4100', 248),
('nicodemus', 'G3530', 5), ('word', 'G3056', 330);

INSERT INTO lemma (strong, ids) VALUES
('H216', '1001003-1001005,1001018'),
('H3974', '1001014-1001016'),
('G5457', '43001004-43001005,43001007-43001009,43003019-43003021'),
('G1080', '43001013,43003003-43003008'),
('G509', '43003003,43003007'),
('G4100', '43001007,43001012,43001050,43003012,43003015-43003016,43003018,43003036'),
('G3530', '43003001,43003004,43003009'),
('G3056', '43001001,43001014');

-- Topic 2 is "New birth" and 4 is "Jesus" in the study database.
INSERT INTO nave_sub (topic, label, refs, ord) VALUES
(1, 'The heavens and the earth', '1001001-1001031', 1),
(1, 'All things made by the Word', '43001001-43001003', 2),
(2, 'Born of water and of the Spirit', '43003003-43003008', 1),
(2, 'Sons of God', '43001012-43001013,45008014-45008016', 2),
(4, 'The Word made flesh', '43001001-43001014', 1),
(4, 'The Lamb of God', '43001029,43001036', 2),
(4, 'His talk with Nicodemus', '43003001-43003021', 3),
(4, 'The Son given for the world', '43003016-43003017', 4);

INSERT INTO weight (id, votes) VALUES
(1001001, 90), (1001003, 40), (1001027, 55), (19023001, 80), (43001001, 85), (43001004, 20),
(43001005, 18), (43001009, 15), (43001012, 45), (43001014, 70), (43001029, 35), (43003001, 25),
(43003003, 60), (43003005, 38), (43003007, 22), (43003016, 120), (43003019, 24), (45008014, 30),
(45008028, 95);

INSERT INTO notes (id, kind, ranges, title) VALUES
(1, 'commentary', '43003001-43003008', 'John 3:1-8'),
(2, 'commentary', '43001001-43001005', 'John 1:1-5'),
(3, 'christ', '43001004-43001009', 'The true Light'),
(4, 'christ', '43003014-43003015', 'The serpent lifted up');

INSERT INTO notes_fts (docid, body) VALUES
(1, 'Nicodemus came to Jesus by night. Our Saviour spoke of the new birth: a man must be born again, born of water and of the Spirit, or he cannot see the kingdom of God.'),
(2, 'In the beginning was the Word. All things were made by him; in him was life, and the life was the light of men, shining in darkness.'),
(3, 'Christ is the true Light that lighteth every man; John came to bear witness of the Light.'),
(4, 'As Moses lifted up the serpent in the wilderness, the Son of man is lifted up, that whoever believes in him should have eternal life.');

INSERT INTO topic_list (id, name, phrases, strongs) VALUES
(1, 'Born again', 'born again|new birth|born of the spirit|born of water|born of god', 'G1080 G509'),
(2, 'Light', 'light|the light of the world|true light', 'H216 G5457');

-- A topic's meanings; the first verse of each range is what the topic lists first.
INSERT INTO topic_meaning (topic, label, refs, ord) VALUES
(1, 'Born of water and of the Spirit', '43003003-43003008', 1),
(1, 'Born of God, not of the will of man', '43001012-43001013', 2),
(1, 'Led by the Spirit, children of God', '45008014-45008017', 3),
(2, 'Light made on the first day', '1001003-1001005', 1),
(2, 'Christ the light of men', '43001004-43001009', 2),
(2, 'Men loved darkness rather than light', '43003019-43003021', 3);

INSERT INTO meaning (word, strong) VALUES
('light', 'H216'), ('light', 'G5457'), ('born', 'G1080'), ('again', 'G509'), ('believe', 'G4100'),
('word', 'G3056'), ('life', 'G2222'), ('world', 'G2889');

INSERT INTO related (strong, other) VALUES
('H216', 'G5457'), ('G5457', 'H216'), ('G1080', 'G509');

INSERT INTO spelling (key, strong, uses) VALUES
('owr', 'H216', 120), ('phos', 'G5457', 73), ('gennao', 'G1080', 97), ('anothen', 'G509', 13),
('nikodemos', 'G3530', 5), ('logos', 'G3056', 330);
