-- Sample Cantonese dictionary (cccanto.db): Jyutping readings in pinyin_cantonese
INSERT INTO word_information(rowid,traditional,simplified,pinyin,translation,classifier,pinyin_search,pinyin_search_raw,pinyin_cantonese) VALUES
 (1,'狗','狗','gou3','dog','隻|只[zhi1],條|条[tiao2]','gou','gou3','gau2'),
 (3,'你好','你好','ni3 hao3','hello','','nihao','ni3hao3','nei5 hou2'),
 (4,'你','你','ni3','you','','ni','ni3','nei5'),
 (5,'好','好','hao3','good','','hao','hao3','hou2'),
 (8,'中國','中国','Zhong1 guo2','China','','zhongguo','zhong1guo2','zung1 gwok3'),
 (9,'學生','学生','xue2 sheng5','student','','xuesheng','xue2sheng5','hok6 saang1'),
 (10,'佢','佢','qu2','he/she/him/her (Cantonese)','','qu','qu2','keoi5');
INSERT INTO translation_fts(docid,translation) SELECT rowid,translation FROM word_information;
