// Simplified/traditional switch for the reader's chapters: window.toSimpleChinese() and window.toChinese()
// rewrite the page's text with a table of common characters.
(function () {
	// Pairs that convert both ways, then pairs converted only to simplified (their simplified form has other uses).
	var T = '這個們來時為說國會對過學發經還與現開從問見長點樣麼當種無於實體頭間氣動進機關電話書讀寫聽東車門馬魚鳥風飛燈愛親歡樂寶貝買賣錢紅綠藍黃邊遠運達選師帶幫廣應張強總戰擊據變讓認識語請謝設計記許論議護貨質費資轉輕較連夢歲歷歸殺漢熱爭獨環產畫盡確禮萬號節簡類級紀約紙線組細終結給統續網羅義習聲職腦興舊處術裝觀覺試詩誰調談貓軍農鄉醫鐘鐵銀錯閉陽陰陳隊際隨險難雙雜雞離靈靜順須領題顏願顧飯館驗麗龍灣圖團園圓場壞聖報夠婦媽孫將專尋導層屬島幾廳彎態懷戲掃換數斷條極樓標橋檢權決沒滿潔濃煙爺牆獎獲畢異眾窮筆緊練繼聯脫臉藝藥蟲補規視訂訪評詞該詳誤課講證譯豐豬負財責貴賓購趕輪輸辦辭遲適遺郵鄰釋錄鏡閃閱陸隱雖響預頻額飲養驚鴨麥齒鳳鵝';
	var S = '这个们来时为说国会对过学发经还与现开从问见长点样么当种无于实体头间气动进机关电话书读写听东车门马鱼鸟风飞灯爱亲欢乐宝贝买卖钱红绿蓝黄边远运达选师带帮广应张强总战击据变让认识语请谢设计记许论议护货质费资转轻较连梦岁历归杀汉热争独环产画尽确礼万号节简类级纪约纸线组细终结给统续网罗义习声职脑兴旧处术装观觉试诗谁调谈猫军农乡医钟铁银错闭阳阴陈队际随险难双杂鸡离灵静顺须领题颜愿顾饭馆验丽龙湾图团园圆场坏圣报够妇妈孙将专寻导层属岛几厅弯态怀戏扫换数断条极楼标桥检权决没满洁浓烟爷墙奖获毕异众穷笔紧练继联脱脸艺药虫补规视订访评词该详误课讲证译丰猪负财责贵宾购赶轮输办辞迟适遗邮邻释录镜闪阅陆隐虽响预频额饮养惊鸭麦齿凤鹅';
	var T1 = '裡後幹餘臺雲鬥週迴遊採徵託醜髮蹟複復';
	var S1 = '里后干余台云斗周回游采征托丑发迹复复';

	function table(from, to) {
		var m = {};
		for (var i = 0; i < from.length; i++) {
			m[from.charAt(i)] = to.charAt(i);
		}
		return m;
	}
	var toSimple = table(T + T1, S + S1), toTraditional = table(S, T);

	function convert(node, m) {
		if (node.nodeType == 3) {
			var s = node.nodeValue, r = '';
			for (var i = 0; i < s.length; i++) {
				r += m[s.charAt(i)] || s.charAt(i);
			}
			if (r != s) {
				node.nodeValue = r;
			}
		} else if (node.nodeName != 'SCRIPT' && node.nodeName != 'STYLE') {
			for (var c = node.firstChild; c; c = c.nextSibling) {
				convert(c, m);
			}
		}
	}

	function run(m) {
		if (document.body) {
			convert(document.body, m);
		} else {
			document.addEventListener('DOMContentLoaded', function () {
				convert(document.body, m);
			});
		}
	}

	window.toSimpleChinese = function () {
		run(toSimple);
	};
	window.toChinese = function () {
		run(toTraditional);
	};
})();
