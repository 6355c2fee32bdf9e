import net.ch2.pc8.imouto.person.soliloquy.Silence
import net.ch2.pc8.imouto.person.soliloquy.Soliloquy

// 独り言の間隔（秒）
def getSpan() {
	180
}

// このいもうとの独り言。Soliloquy(表情ID, 台詞) か、Soliloquy と Silence(ミリ秒) のリストを並べます。
[
	new Soliloquy("0005", "おにーちゃん、ひま？"),
	[new Soliloquy("0003", "ねえ、おにーちゃん。"), new Silence(3000), new Soliloquy("0001", "よんでみただけ。")],
]
