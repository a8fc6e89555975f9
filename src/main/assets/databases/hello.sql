-- Voice phrase table read by VoiceDbHelper (SQLiteAssetHelper, "hello.db", version 2).
-- Columns are read by position: 0 id, 1 name, 2 action, 3 mode, 4..15 phrases per language.
-- Phrases: lower case, comma-separated alternatives, no spaces around commas.
-- mode 0 effect ("main,vice"), 1 speed (level 0..4, -1 slower, -2 faster), 2 brightness (0..4), 3 colour ("r,g,b").
-- Built with: python3 -c "import sqlite3; sqlite3.connect('hello.db').executescript(open('hello.sql').read())"
PRAGMA user_version = 2;

CREATE TABLE IntentTable (
  id INTEGER PRIMARY KEY, name TEXT NOT NULL, action TEXT NOT NULL, mode INTEGER NOT NULL,
  en TEXT, zh_tw TEXT, zh_cn TEXT, fr TEXT, de TEXT, ja TEXT, ko TEXT, ru TEXT, es TEXT, it TEXT, th TEXT, pt TEXT
);

INSERT INTO IntentTable VALUES
(1, 'Static', '0,-1', 0, 'static', '靜態', '静态', 'statique', 'statisch', 'スタティック', '정적', 'статичный', 'estático', 'statico', 'คงที่', 'estático'),
(2, 'Pulse', '1,-1', 0, 'pulse', '脈衝,呼吸', '脉冲,呼吸', 'pulsation', 'puls', 'パルス', '펄스', 'пульс', 'pulso', 'pulsazione', 'พัลส์', 'pulso'),
(3, 'Wave', '2,-1', 0, 'wave', '波浪', '波浪', 'vague', 'welle', 'ウェーブ', '웨이브,파도', 'волна', 'ola', 'onda', 'คลื่น', 'onda'),
(4, 'Rainbow', '3,-1', 0, 'rainbow', '彩虹', '彩虹', 'arc-en-ciel', 'regenbogen', 'レインボー,虹', '무지개', 'радуга', 'arcoíris,arco iris', 'arcobaleno', 'สายรุ้ง', 'arco-íris'),
(5, 'Spectrum', '4,-1', 0, 'spectrum', '光譜', '光谱', 'spectre', 'spektrum', 'スペクトラム', '스펙트럼', 'спектр', 'espectro', 'spettro', 'สเปกตรัม', 'espectro'),
(6, 'Reactive', '5,-1', 0, 'reactive', '反應', '反应', 'réactif', 'reaktiv', 'リアクティブ', '반응', 'реакция', 'reactivo', 'reattivo', 'ตอบสนอง', 'reativo'),
(7, 'Flow', '6,-1', 0, 'flow', '流動', '流动', 'flux', 'fluss', 'フロー', '흐름', 'поток', 'flujo', 'flusso', 'ไหล', 'fluxo'),
(8, 'Ripple', '7,-1', 0, 'ripple', '漣漪', '涟漪', 'ondulation', 'kräuseln', 'リップル', '잔물결', 'рябь', 'ondulación', 'increspatura', 'ระลอก', 'ondulação'),
(9, 'Raindrop', '8,-1', 0, 'raindrop,rain drop', '雨滴', '雨滴', 'goutte de pluie', 'regentropfen', '雨粒,レインドロップ', '빗방울', 'капли дождя', 'gota de lluvia', 'goccia di pioggia', 'หยดน้ำฝน', 'gota de chuva'),
(10, 'Marquee', '9,-1', 0, 'marquee', '跑馬燈', '跑马灯', 'défilement', 'lauflicht', 'マーキー', '마키', 'бегущая строка', 'marquesina', 'scorrimento', 'ไฟวิ่ง', 'letreiro'),
(11, 'Sound', '10,-1', 0, 'sound,music', '聲音,音樂', '声音,音乐', 'musique', 'musik', 'サウンド,音楽', '사운드,음악', 'звук,музыка', 'sonido,música', 'suono,musica', 'เสียง,เพลง', 'som,música'),
(12, 'Temperature', '11,-1', 0, 'temperature', '溫度', '温度', 'température', 'temperatur', '温度', '온도', 'температура', 'temperatura', 'temperatura', 'อุณหภูมิ', 'temperatura'),
(13, 'Speed up', '-2', 1, 'faster,speed up', '快一點,加速', '快一点,加速', 'plus vite,accélérer', 'schneller', '速く,スピードアップ', '빠르게', 'быстрее', 'más rápido', 'più veloce', 'เร็วขึ้น', 'mais rápido'),
(14, 'Speed down', '-1', 1, 'slower,speed down', '慢一點,減速', '慢一点,减速', 'plus lent,ralentir', 'langsamer', '遅く,スピードダウン', '느리게', 'медленнее', 'más lento', 'più lento', 'ช้าลง', 'mais lento'),
(15, 'Speed max', '4', 1, 'maximum speed,fastest', '最快', '最快', 'vitesse maximale', 'maximale geschwindigkeit', '最高速', '최고 속도', 'максимальная скорость', 'velocidad máxima', 'velocità massima', 'เร็วที่สุด', 'velocidade máxima'),
(16, 'Speed min', '0', 1, 'minimum speed,slowest', '最慢', '最慢', 'vitesse minimale', 'minimale geschwindigkeit', '最低速', '최저 속도', 'минимальная скорость', 'velocidad mínima', 'velocità minima', 'ช้าที่สุด', 'velocidade mínima'),
(17, 'Bright', '4', 2, 'brighter,bright', '亮一點,變亮', '亮一点,变亮', 'plus lumineux', 'heller', '明るく', '밝게', 'ярче', 'más brillante', 'più luminoso', 'สว่างขึ้น', 'mais claro'),
(18, 'Dim', '1', 2, 'darker,dim', '暗一點,變暗', '暗一点,变暗', 'plus sombre', 'dunkler', '暗く', '어둡게', 'темнее', 'más oscuro', 'più scuro', 'มืดลง', 'mais escuro'),
(19, 'Lights off', '0', 2, 'lights off,turn off', '關燈', '关灯', 'éteindre', 'licht aus', '消灯,ライトオフ', '불 꺼', 'выключить свет', 'apagar luces', 'spegni le luci', 'ปิดไฟ', 'apagar luzes'),
(20, 'Red', '255,0,0', 3, 'red', '紅色', '红色', 'rouge', 'rot', '赤', '빨간색,빨강', 'красный', 'rojo', 'rosso', 'สีแดง', 'vermelho'),
(21, 'Green', '0,255,0', 3, 'green', '綠色', '绿色', 'vert', 'grün', '緑', '초록색', 'зелёный,зеленый', 'verde', 'verde', 'สีเขียว', 'verde'),
(22, 'Blue', '0,0,255', 3, 'blue', '藍色', '蓝色', 'bleu', 'blau', '青', '파란색', 'синий', 'azul', 'blu', 'สีน้ำเงิน', 'azul'),
(23, 'White', '255,255,255', 3, 'white', '白色', '白色', 'blanc', 'weiß,weiss', '白', '흰색', 'белый', 'blanco', 'bianco', 'สีขาว', 'branco'),
(24, 'Yellow', '255,255,0', 3, 'yellow', '黃色', '黄色', 'jaune', 'gelb', '黄色', '노란색', 'жёлтый,желтый', 'amarillo', 'giallo', 'สีเหลือง', 'amarelo'),
(25, 'Purple', '128,0,128', 3, 'purple', '紫色', '紫色', 'violet', 'lila', '紫', '보라색', 'фиолетовый', 'morado', 'viola', 'สีม่วง', 'roxo');
