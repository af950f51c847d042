-- Sample German dictionary (handedict.db)
INSERT INTO word_information(rowid,traditional,simplified,pinyin,translation,classifier,pinyin_search,pinyin_search_raw) VALUES
 (1,'狗','狗','gou3','Hund','隻|只[zhi1],條|条[tiao2]','gou','gou3'),
 (2,'熱狗','热狗','re4 gou3','Hotdog','','regou','re4gou3'),
 (3,'你好','你好','ni3 hao3','Hallo/Guten Tag','','nihao','ni3hao3'),
 (4,'你','你','ni3','du','','ni','ni3'),
 (5,'好','好','hao3','gut','','hao','hao3'),
 (8,'中國','中国','Zhong1 guo2','China','','zhongguo','zhong1guo2'),
 (9,'學生','学生','xue2 sheng5','Schüler/Student','','xuesheng','xue2sheng5');
INSERT INTO translation_fts(docid,translation) SELECT rowid,translation FROM word_information;
