-- Sample French dictionary (cfdict.db)
INSERT INTO word_information(rowid,traditional,simplified,pinyin,translation,classifier,pinyin_search,pinyin_search_raw) VALUES
 (1,'狗','狗','gou3','chien','隻|只[zhi1],條|条[tiao2]','gou','gou3'),
 (2,'熱狗','热狗','re4 gou3','hot-dog','','regou','re4gou3'),
 (3,'你好','你好','ni3 hao3','bonjour/salut','','nihao','ni3hao3'),
 (4,'你','你','ni3','tu/toi','','ni','ni3'),
 (5,'好','好','hao3','bon/bien','','hao','hao3'),
 (6,'隻','只','zhi1','classificateur pour les oiseaux et certains animaux','','zhi','zhi1'),
 (7,'狗糧','狗粮','gou3 liang2','nourriture pour chiens','','gouliang','gou3liang2'),
 (8,'中國','中国','Zhong1 guo2','Chine','','zhongguo','zhong1guo2'),
 (9,'學生','学生','xue2 sheng5','étudiant/élève','','xuesheng','xue2sheng5');
INSERT INTO translation_fts(docid,translation) SELECT rowid,translation FROM word_information;
