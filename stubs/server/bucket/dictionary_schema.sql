-- Schema shared by the sample translation dictionaries (cfdict, handedict, chdict, cccanto), as the
-- queries of SearchProvider, WordQueries and TranslationFtsQuery read it. translation_fts.docid is
-- the rowid of word_information; translation holds the glosses separated by '/'. Its tokenizer folds accents,
-- as SegmentMatcher.normalize folds the query.
CREATE TABLE word_information(
  traditional TEXT, simplified TEXT, pinyin TEXT,
  translation TEXT,
  classifier TEXT,
  pinyin_search TEXT,
  pinyin_search_raw TEXT,
  pinyin_cantonese TEXT
);
CREATE VIRTUAL TABLE translation_fts USING fts4(translation, tokenize=unicode61);
