import net.ch2.pc8.imouto.person.soliloquy.Silence
import net.ch2.pc8.imouto.person.soliloquy.Soliloquy

// どのいもうとも話す独り言。Soliloquy(表情ID, 台詞) か、Soliloquy と Silence(ミリ秒) のリストを並べます。
[
	new Soliloquy("0000", "おなかすいたなー。"),
	[new Soliloquy("0006", "えっとね..."), new Silence(2000), new Soliloquy("0005", "なんでもない！")],
]
