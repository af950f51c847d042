-- Sample Hungarian dictionary (chdict.db)
INSERT INTO word_information(rowid,traditional,simplified,pinyin,translation,classifier,pinyin_search,pinyin_search_raw) VALUES
 (1,'狗','狗','gou3','kutya','隻|只[zhi1],條|条[tiao2]','gou','gou3'),
 (3,'你好','你好','ni3 hao3','szia/jó napot','','nihao','ni3hao3'),
 (4,'你','你','ni3','te','','ni','ni3'),
 (5,'好','好','hao3','jó','','hao','hao3'),
 (8,'中國','中国','Zhong1 guo2','Kína','','zhongguo','zhong1guo2'),
 (9,'學生','学生','xue2 sheng5','diák','','xuesheng','xue2sheng5');
INSERT INTO translation_fts(docid,translation) SELECT rowid,translation FROM word_information;
