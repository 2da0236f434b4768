/*
 * Runs the game on a 128×160 full-screen canvas: run() loops update(), which advances a state
 * machine kept in the static field state, then repaints and waits for paint() to draw that state
 * and set sync. Key events are mapped into the keys and bufkeys arrays and consumed once per tick
 * by updateKeys(). Entering a level walks state 4 one sub-step per frame, reading the per-language
 * level file, sprite sheets and the tile buffer, after which play is handed to Level (ui) and
 * drawn over a wrap-around tile buffer. Progress, options and scores live in one 36-byte record
 * store record, and sounds come from one packed resource with at most one playing at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, game thread and media listener in one object; nearly all state is static, so helpers
 * such as finishLevel and playSound can be called without an instance.
 */
public class GameMain extends Canvas implements Runnable, PlayerListener {

	/**
	 * Indexes into keys and bufkeys; slot 4 is fire, which has no constant.
	 */
	static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, LEFTSOFT = 5,
			RIGHTSOFT = 6;

	/**
	 * Frames since the last periodic System.gc() in run(); reset at 3900.
	 */
	static int frameCount = 0;
	/**
	 * Row of every localized table: 0 German, 1 English, 2 French, 3 Italian, 4 Spanish, as the
	 * table contents show; 1 is also the default branch of the language switches.
	 */
	static int languageIndex = 1;
	/**
	 * Counted down once per painted play frame and zeroed when any key but fire is released.
	 */
	static int strikeTimer = 0;
	static int strikeCount = 0;
	/**
	 * True while playing a level that was already finished; it picks the buttons and targets of
	 * the results screen.
	 */
	static boolean replay = false;
	// upgrades saved when a level starts, restored when it is abandoned
	static byte[] savedUpgrades = new byte[10];
	/**
	 * Set when a replay took upgrades from the hero; the exit paths copy savedUpgrades back before
	 * anything is saved.
	 */
	static boolean upgradesDropped = false;
	Pop2MIDlet midlet;
	/**
	 * Play logic of the current level: updated in state 0, rendered over the map, and reset or
	 * released around level loads.
	 */
	static Level ui;
	/**
	 * The frame loop runs while this is nonzero; shutdown and confirming quit set it to 0.
	 */
	static byte running = 1;
	/**
	 * Count of loaded players and index of the one now playing, -1 for none.
	 */
	static int numSounds = 0, curSound = -1;
	static Player[] sounds;
	// keystates: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft, 6 right soft
	static byte[] keys = new byte[7];
	/**
	 * Events that arrived while the matching keys slot was still in a one-tick state (1 pressed,
	 * -1 released); updateKeys moves them in on the next tick. keys also holds 2 for held and 3
	 * for a quick second press of left or right.
	 */
	static byte[] bufkeys = new byte[7];
	/**
	 * Last slot pressed, -1 after resetKeys; text screens read it as any key, and it drives
	 * double-tap detection.
	 */
	static byte lastKey = -1;
	/**
	 * Ticks since the last new press or reset: a double tap needs at most 4, and each legal page
	 * lasts until it passes 50.
	 */
	static byte itime;
	/**
	 * Legal page now shown; reaching 2 ends the sequence.
	 */
	static byte legalIdx;
	/**
	 * True during the legal screens so both key handlers ignore input; update clears it each tick
	 * and state 14 sets it again.
	 */
	static boolean legal = false;
	// graphics
	static Graphics g;
	/**
	 * Full-screen images: slot 0 holds the startup logo, legal pages or story picture, 1 the
	 * splash, 2 the menu art, 3 the ending picture; loadImg(int) decides which may coexist.
	 */
	static Image[] imgs = new Image[4];
	/**
	 * Sprite sheets: misc and icon are kept for menus, the others are loaded in loading steps 8 to
	 * 10 and dropped by releaseResources.
	 */
	static Image sand, misc, prince, sandman, icon;
	static Font font;
	/**
	 * Row height for all text layout, fixed at 16 pixels.
	 */
	static short fh;
	/**
	 * Off-screen wrap-around tile buffer, two tiles wider and taller than the 128×120 playfield
	 * and masked to whole tiles; built in loading step 12 and freed when another full-screen image
	 * group is requested.
	 */
	Image map;
	/**
	 * Tile graphics of the level, loaded from the file named by strings[stringsIdx].
	 */
	static Image tileSheet;
	/**
	 * Level map, two bytes per cell in row-major order; drawMap describes the bit layout.
	 */
	static byte[] mapTiles;
	/**
	 * Map size in tiles, read from the playfield block.
	 */
	static int mapSizeX, mapSizeY;
	/**
	 * Tile size in pixels, replaced by each playfield block.
	 */
	static int tileWidth = 8, tileHeight = 8;
	/**
	 * Makes drawAtPixel draw the whole visible window into map on its next call.
	 */
	static boolean doRedraw;
	/**
	 * Index into strings of the tile sheet file name, read from the playfield block.
	 */
	static int stringsIdx;
	/**
	 * Tiles per row of tileSheet, used to turn a tile number into sheet coordinates.
	 */
	int mapXTiles;
	/**
	 * Tile window last drawn into map, so drawAtPixel only draws the columns and rows that came
	 * into view.
	 */
	int oldfx0, oldfx1, oldfy0, oldfy1;
	/**
	 * Pixel size of map; positions in it are taken modulo these.
	 */
	int mapW, mapH;
	/**
	 * Strings from the level file, loaded once and kept across levels; story messages index into
	 * it.
	 */
	static String[] strings;
	// menu
	static int menuAnim = 0;
	// messages
	static int messages, line;
	/**
	 * Compared with tlast in paint and cleared once tlast passes it; a key only moves to the next
	 * line while it is zero.
	 */
	static long mline;
	// interface state
	static int subState;
	/**
	 * First text row shown by dispDialog, moved a page of 9 rows at a time.
	 */
	static int scroll;
	/**
	 * Set by dispDialog once the last row of the text is on screen.
	 */
	static boolean textDone;
	/**
	 * Main menu items per language; the hints and sound items get On or Off appended by drawMenu.
	 */
	final String[][] texts = {
			{"Neues Spiel", "Weiter", "Freies Spiel", "Tipps :", "Sound :",
					"Steuerung", "Über", "Ende"},
			{"New Game", "Continue", "Levels", "Hints :", "Sound :",
					"Controls", "About", "Exit"},
			{"Nouveau jeu", "Continuer", "Niveaux", "Astuces :", "Son :",
					"Contrôles", "A propos", "Quitter"},
			{"Nuova partita", "Continua", "Giro libero", "Suggerimenti :",
					"Audio :", "Comandi", "Info", "Esci"},
			{"Nuevo juego", "Continuar", "Acceso libre", "Consejos :",
					"Sonido :", "Controles", "Sobre", "Salir"}};
	/**
	 * Pause menu items; item 4 also labels the Menu soft button on other screens.
	 */
	final static String[][] pmn = {
			{"Fortsetzen", "Tipps :", "Sound :", "Ende", "Menü"},
			{"Resume", "Hints :", "Sound :", "Exit", "Menu"},
			{"Reprendre", "Astuces :", "Son :", "Quitter", "Menu"},
			{"Riprendi", "Suggerimenti :", "Audio :", "Esci", "Menù"},
			{"Volver", "Consejos :", "Sonido :", "Salir", "Menú"}};
	/**
	 * Shared words, drawn by index: for instance 10 Next, 14 and 15 On and Off, 16 Back.
	 */
	final static String[][] lang = {
			{"Nochmal", "Nein", "Ja", "LEVEL", "PAUSE", "Level", "Aufladen",
					"Zeit :", "Getroffen :", "Punkte :", "Nächstes",
					"Level wählen", "Leer", "Wählen", "An", "Aus", "Zuruck"},
			{"Again", "No", "Yes", "LEVEL", "PAUSE", "Level", "Loading",
					"Time :", "Hurt :", "Score :", "Next", "Select level",
					"Empty", "Select", "On", "Off", "Back"},
			{"Rejouer", "Non", "Oui", "NIVEAU", "PAUSE", "Niveau",
					"Chargement", "Temps :", "Coups reçus :", "Score :",
					"Suivant", "Choisir le niveau", "Vide", "Sélect", "Oui",
					"Non", "Retour"},
			{"Ancora", "No", "Si", "LIVELLO", "PAUSA", "Livello",
					"Caricamento", "Tempo :", "Colpi :", "Punteggio :",
					"Successivo", "Seleziona Livello", "Vuoto", "Seleziona",
					"On", "Off", "Ind"},
			{"Reanudar", "No", "Sí", "NIVEL", "PAUSA", "Nivel", "Cargando",
					"Tiempo :", "Veces tocado :", "Puntos :", "Siguiente",
					"Selecc nivel", "Vacío", "Selecc", "Sí", "No", "Atras"}};
	/**
	 * Shown in state 12 with the app version and the credits appended; '^' breaks a line, '^~'
	 * gives a half-height gap and '#<...>' highlights a part.
	 */
	final String[] about = {
			"^^^Info und support :^www.studio.example^support@studio.example^^^^^^Prince of Persia^die \"Sands of Time\"^Version ",
			"^^^Info and support :^www.studio.example^support@studio.example^^^^^^Prince of Persia^the Sands of Time^Version ",
			"^^^Aide et support :^www.studio.example^support@studio.example^^^^^^Prince of Persia^Les Sables du Temps^Version ",
			"^^^Info e supporto :^www.studio.example^support@studio.example^^^^^^Prince of Persia^Le Sabbie del Tempo^Version ",
			"^^^Info y ayuda :^www.studio.example^support@studio.example^^^^^^Prince of Persia^Las Arenas del Tiempo^Versión "};
	final String[] credits = {
			"^^~Copyright 2004^Example Studio SA^^^~#<Credits>^^~#<Port Team>^^~#<Studio Manager :>^Adam Kerr^^~#<Produzente :>^Bruno Lindqvist^Carlos Medina^^~^#<Programmierer :>^David Osborne^^~#<QA Manager :>^Edgar Fontaine^^~#<QA Leitende :>^Felix Draper^^^#<Qualitätssicherung :>^George Whitman^Henry Vale^Isaac Brand^^^^^#<Ursprüngliches Team>^^~#<Project Manager :>^Julian Marsh^^~#<Produzent :>^Keith Norland^^~#<Game Designer :>^Keith Norland^^~^^~#<Sound Designer :>^Leon Pratt^^~#<Grafiker :>^Martin Shaw^Nathan Cole^Owen Blake^^#<Programmierer :>^Patrick Reed^Quentin Hale^Robert Finch^Simon Ward^#<Qualitätssicherung :>^Thomas Grey^Victor Lane^William Stone",
			"^^~Copyright 2004^Example Studio SA^^^~#<Credits>^^~#<Porting Team>^^~#<Studio Director :>^Adam Kerr^^~#<Producers :>^Bruno Lindqvist^Carlos Medina^^~^#<Developer :>^David Osborne^^~#<QA Manager :>^Edgar Fontaine^^~#<QA Lead :>^Felix Draper^^^#<Quality Assurance :>^George Whitman^Henry Vale^Isaac Brand^^^^^#<Original Team>^^~#<Project Manager :>^Julian Marsh^^~#<Producer :>^Keith Norland^^~#<Game Designer :>^Keith Norland^^~^^~#<Sound Designer :>^Leon Pratt^^~#<Artists :>^Martin Shaw^Nathan Cole^Owen Blake^^#<Developers :>^Patrick Reed^Quentin Hale^Robert Finch^Simon Ward^#<Quality Assurance :>^Thomas Grey^Victor Lane^William Stone",
			"^^~Copyright 2004^Example Studio SA^^^~#<Crédits>^^~#<Equipe Portage>^^~#<Resp. Studio :>^Adam Kerr^^~#<Producteurs :>^Bruno Lindqvist^Carlos Medina^^~^#<Développement :>^David Osborne^^~#<Responsable QA :>^Edgar Fontaine^^~#<Chef d'equipe QA :>^Felix Draper^^^#<Assurance Qualité :>^George Whitman^Henry Vale^Isaac Brand^^^^^#<Equipe d'origine>^^~#<Chef de Projet :>^Julian Marsh^^~#<Producteur :>^Keith Norland^^~#<Game Design :>^Keith Norland^^~^^~#<Design Son :>^Leon Pratt^^~#<Graphismes :>^Martin Shaw^Nathan Cole^Owen Blake^^#<Développement :>^Patrick Reed^Quentin Hale^Robert Finch^Simon Ward^#<Assurance Qualité :>^Thomas Grey^Victor Lane^William Stone",
			"^^~Copyright 2004^Example Studio SA^^^~#<Crediti>^^~#<Equipe Port>^^~#<Manager Di Studio>^Adam Kerr^^~#<Produttori>^Bruno Lindqvist^Carlos Medina^^~^#<Programmazione>^David Osborne^^~#<Manager Controllo Qualità>^Edgar Fontaine^^~#<Controllo Qualità Capo>^Felix Draper^^^#<Controllo Qualità>^George Whitman^Henry Vale^Isaac Brand^^^^^#<Original Team>^^~#<Project Manager>^Julian Marsh^^~#<Produttore>^Keith Norland^^~#<Game Design>^Keith Norland^^~^^~#<Sound Design>^Leon Pratt^^~#<Grafica>^Martin Shaw^Nathan Cole^Owen Blake^^#<Programmazione>^Patrick Reed^Quentin Hale^Robert Finch^Simon Ward^#<Controllo Qualità>^Thomas Grey^Victor Lane^William Stone",
			"^^~Copyright 2004^Example Studio SA^^^~#<Créditos>^^~#<Equipo de Adaptaciones>^^~#<Jefe De Estudio :>^Adam Kerr^^~#<Productores :>^Bruno Lindqvist^Carlos Medina^^~^#<Programación :>^David Osborne^^~#<Jefe control de calidad :>^Edgar Fontaine^^~#<Jefe equipo calidad :>^Felix Draper^^^#<Control de calidad :>^George Whitman^Henry Vale^Isaac Brand^^^^^#<Equipo Original>^^~#<Director de proyecto :>^Julian Marsh^^~#<Productor :>^Keith Norland^^~#<Diseño del juego :>^Keith Norland^^~^^~#<Diseño de sonido :>^Leon Pratt^^~#<Grafismos :>^Martin Shaw^Nathan Cole^Owen Blake^^#<Programación :>^Patrick Reed^Quentin Hale^Robert Finch^Simon Ward^#<Control de calidad :>^Thomas Grey^Victor Lane^William Stone"};
	/**
	 * Controls page for state 11, in the same markup as the about text.
	 */
	final String[] control = {
			"^^#<Steuerung>^^~#<2 :> Springen, Klettern.^#<8 :> Herunter Klettern.^#<4 :> Nach Links.^#<6 :> Nach Rechts.^^^~^^#<Rechte Menü-Taste :>^Auswahl Menü,^Pause im Spiel.^^~#<5 :> Auswahl Menü,^Attacke im Spiel.",
			"^^#<Controls>^^~#<2 :> Jump, Climb Up.^#<8 :> Climb Down.^#<4 :> Move Left.^#<6 :> Move Right.^^^~^^#<Right Soft Key :>^Select in Menu,^Pause in Game.^^~#<5 :> Select in Menu,^Attack in Game.",
			"^^#<Contrôles>^^~#<2 :> Sauter, Monter.^#<8 :> Descendre.^#<4 :> Aller à Gauche.^#<6 :> Aller à Droite.^^^~^^~#<Touche de>^#<sélection droite :>^Sélectionne le Menu,^Pause en cours de jeu.^^~#<5 :> Sélectionne le Menu,^Attaque en cours de jeu.",
			"^^#<Comandi>^^~#<2 :> Saltare, Arrampicarsi.^#<8 :> Scendere^#<4 :> Spostarsi a Sinistra.^#<6 :> Spostarsi a Destra.^^^~^^~#<Select : Richiamare>^#<il Menù>^Tasto menù Destro,^Pausa il Gioco.^^~#<5 :> Richiamare il Menù,^Attacco il Gioco.",
			"^^#<Controles>^^~#<2 :> Saltar, Subir.^#<8 :> Descender.^#<4 :> Moverse a la izq.^#<6 :> Moverse a la dcha.^^^~^^#<Seleccionar : menú>^Tecla menú Derecha,^Pausar el Juego.^^~#<5 :> Menú,^Atacar el Juego."};

	/**
	 * Story pages for state 9; the leading '(--)' makes dispText word-wrap the entry once and
	 * store the result back.
	 */
	final String[] intro = {
			"(--)Vor vielen Monden, im alten Königreich Persien, lagen König Shahraman und sein junger Sohn der Prinz im Krieg mit dem Maharajah von Indien. Unterstützt wurden sie von einem Wezir, der den Maharajah verrriet, so dass die persische Armee den Palast einnehmen konnte. Als der Palast des Maharjahs geplündert wurde, bat der Wesir den Prinzen einen magischen Dolch zu stehlen, der sich unter scharfer Bewachung im Tresorraum des Palastes fand. Der Prinz wusste jedoch nicht, dass der Wesir es auf etwas ganz anderes abgesehen hatte : die \"Sands of Time\" !",
			"(--)Many moons ago, in the ancient kingdom of Persia, King Shahraman and his young son, the Prince, were at war with the Maharajah of India. They were helped by a Vizier who betrayed the Maharajah and allowed the Persian army to sack the palace. When the palace was plundered, the Vizier asked the Prince to steal a magic dagger which was locked up in the Maharajah's vaults, under heavy guard. Little did the prince know, however, that the Vizier had his greedy eye on quite another prize : the Sands of Time !",
			"(--)Il y a bien longtemps, dans l'ancien royaume de Perse, le Roi Shahraman et son jeune fils, le Prince, livraient combat à L'inde et à son Maharadjah. Ils étaient assistés par un Vizir qui avait trahi le Maharadjah pour permettre à l'armée Perse d'attaquer le palais. Quand celui-ci fut conquis, le Vizir demanda au Prince de voler une dague magique des coffres forts du Palais. Ce que le Prince ignorait, c'est que le Vizir était en fait après un tout autre trésor : les Sables du Temps.",
			"(--)Molte lune fa, nell'antico regno di Persia, il re Shahraman e il suo giovane figlio, il Principe, entrarono in guerra con l'India e il suo Maharajah. Vennero aiutati da un Visir, che tradì il Maharajah e consentì all'esercito persiano di saccheggiare il palazzo. Durante l'assalto, il Visir chiese al Principe di rubare un Pugnale magico custodito nei forzieri del Maharajah, tenuti sotto stretta sorveglianza. Quello che il Principe ignorava, tuttavia, era che in realtà il Visir aveva messo i suoi occhi avidi su un altro tesoro : le Sabbie del Tempo !",
			"(--)Hace ya muchas lunas, en el antiguo reino de Persia, el rey Shahraman y su joven hijo, el Príncipe, estaban en guerra con el Maharajá de la India. Un visir traicionó al Maharajá y los ayudó al permitir que el ejército persa saqueara el palacio. Cuando los persas conquistaron la plaza, el visir pidió al Príncipe que robara una daga mágica que estaba fuertemente custodiada en la cámara secreta del palacio. Poco podía imaginarse el Príncipe que el visir en realidad andaba detrás de un tesoro bien distinto : las Arenas del Tiempo."};

	/**
	 * Ending pages for state 10, in the same form as intro.
	 */
	final String[] ending = {
			"(--)Und so begab es sich, das der Dolch des Prinzen zurückschlug und der Wesir seinen Lebensatem aushauchte. Die \"Sands of Time\" kamen zurück nach Indien und brachten den Menschen die Glückseligkeit. Mögen ihre guten Seelen für immer in Glück und Frieden leben, auf dass unser Held - der Prinz - ewig in ihren Herzen verweilt !",
			"(--)And so it was that the Prince's dagger struck home and the Vizier breathed his last. The Sands of Time came back to bless the people of India. And long may those good souls continue to live in peace and felicity, for our hero - the Prince - dwells on, forever in their hearts !",
			"(--)C'est ainsi que la dague fut rendue à ses dignes propriétaires, et que le Vizir mourut dans un dernier souffle. Les Sables Du Temps revinrent protéger l'Inde et son peuple. Que ces bons esprits veillent avec amour et félicité, et que notre héros, le Prince, demeure à jamais en nos cœurs !",
			"(--)E fu così che il Pugnale del Principe ritornò nelle mani giuste e il Visir esalò il suo ultimo respiro. Le Sabbie del Tempo tornarono a vegliare sull'India e sul suo popolo, che a lungo vivrà in pace e armonia. E il nostro eroe - il Principe - dimorerà per sempre nei loro cuori !",
			"(--)Así fue como la daga del Príncipe volvió al lugar que le correspondía y el visir exhaló su último suspiro. Las Arenas del Tiempo volvieron a proteger a la India y a su pueblo. Y que esas buenas almas sigan viviendo en paz y felicidad, ya que nuestro héroe, el Príncipe, ¡permanecerá para siempre en sus corazones !"};

	/**
	 * Rank names, picked by score / 100 capped at 4.
	 */
	final String[][] ranks = {
			{"Ganz übel", "Dürftig", "Gut", "Großartig", "Exzellent"},
			{"Qualified", "Skilled", "Expert", "Master", "Grandmaster"},
			{"Novice", "Apprenti", "Expert", "Maître", "Grand maître"},
			{"Qualificato", "Abile", "Esperto", "Maestro", "Gran Maestro"},
			{"Principiante", "Habilidoso", "Experto", "Maestro",
					"Gran Maestro"}};
	/**
	 * Colour of each rank on the results screen, as 0xRRGGBB.
	 */
	final int[] levelCol = {0xFE, 0xFEFE, 0xFEFE00, 0xFE7E7E, 0xFE0000};

	/**
	 * Bonus per level added to its score in finishLevel.
	 */
	static final int[] levelBonus = {50, 60, 60, 70, 100, 160, 160, 220};
	/**
	 * Set to 1 at the end of paint; run() spins until it sees it, so update never runs while a
	 * frame is being drawn.
	 */
	byte sync;
	/**
	 * Per level, nonzero once finished; drives Continue, level select and replays.
	 */
	static byte[] open = new byte[8];
	/**
	 * Sound option as 0 or 1, toggled with 1 - value and saved with progress.
	 */
	static byte sfx = 1;
	/**
	 * Hints option as 0 or 1, toggled the same way.
	 */
	static byte hints = 1;
	/**
	 * Image of the saved record: 10 upgrade bytes, 8 finished flags, sfx, hints, then 8
	 * little-endian scores, 36 bytes in all.
	 */
	static byte[] buf = new byte[36];
	/**
	 * Score of each level from its latest finish.
	 */
	static short[] score = new short[8];
	/**
	 * Screen state: 0 play, 1 quit confirm, 2 main menu, 3 pause menu, 4 loading, 5 results, 6
	 * logo, 7 reset confirm, 8 level select, 9 intro, 10 ending, 11 controls, 12 about, 13 level
	 * failed, 14 legal screens.
	 */
	static int state;
	/**
	 * Level being chosen or loaded; oldLevel is the one loaded and played, -1 when none is.
	 */
	static int level;
	static int oldLevel;
	/**
	 * Main menu cursor, 0 to 7.
	 */
	static int menu;
	/**
	 * Pause menu cursor 0 to 4, -1 outside the pause menu, which tells the quit dialog where to
	 * return.
	 */
	static int pmenu = -1;
	static int hurtCount;
	/**
	 * While playing, the tlast value play started at; while paused, the elapsed milliseconds;
	 * after finishLevel, whole seconds.
	 */
	static long playTime;
	/**
	 * Minimum milliseconds per frame, about 13 frames a second.
	 */
	static long frameTime = 77L;
	/**
	 * ti is scratch for the gap to the previous frame and then the time spent in this one.
	 */
	static long ti;
	/**
	 * Start time of the current frame, also the clock for play time and blinking.
	 */
	static long tlast;
	/**
	 * False until run() starts, so paint draws nothing before then.
	 */
	static boolean ready;
	/**
	 * Loading state shared by steps 2 to 7: section count of the open level file.
	 */
	int recs;
	/**
	 * Bytes of the level file consumed so far, checked against each section end.
	 */
	int off;
	int headerSize;
	/**
	 * Section end table read from the level file header.
	 */
	byte[] offsets;
	DataInputStream levelFile = null;

	/**
	 * Switches to full screen and the small system font; loading waits for run().
	 */
	public GameMain(Pop2MIDlet m) {
		setFullScreenMode(true);
		midlet = m;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fh = (short) 16;
		if (fh % 2 == 1)
			fh++;
		ready = false;
	}

	/**
	 * Loads what the menus need and restores saved progress before the legal screens start.
	 */
	void initGame() {
		ui = new Level();
		resetKeys();
		loadResources(true);
		loadSounds();
		System.gc();
		loadOptions();
		System.gc();
		oldLevel = -1;
		imgs[0] = null;
		// Legal screens come first; page 1 is loaded just below and update advances the pages.
		state = 14;
		legalIdx = 0;
		loadImg(0, "/legal1.png");
		// Start cursor: New Game with nothing finished, Levels with every level finished, Continue
		// otherwise.
		if (open[0] == 0)
			menu = 0;
		else if (open[7] > 0)
			menu = 2;
		else
			menu = 1;
	}

	/**
	 * Game thread: shows the logo for 1.5 s, initializes, then loops update, paint and wait until
	 * running is 0, and ends the MIDlet.
	 */
	public void run() {
		ready = true;
		state = 6;
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(1500L);
		} catch (Exception e) {
		}
		initGame();
		while (running != 0) {
			ti = tlast;
			tlast = System.currentTimeMillis();
			// A gap over a second between frames pauses play so the lost time is not counted as
			// playing.
			if (state == 0 && tlast - ti > 1000L)
				pause();
			update();
			sync = 0;
			// repaint is asynchronous; spinning on sync keeps update and paint from overlapping.
			repaint();
			while (sync == 0)
				Thread.yield();
			frameCount++;
			if (frameCount >= 3900) {
				frameCount = 0;
				System.gc();
			}
			// Pads the frame to frameTime: a 30 ms frame yields for about 47 ms more, and a frame
			// that itself ran over a second still pauses play.
			ti = System.currentTimeMillis() - tlast;
			if (state == 0 && ti > 1000L)
				pause();
			while (ti < frameTime) {
				Thread.yield();
				ti = System.currentTimeMillis() - tlast;
				if (state == 0 && ti > 1000L)
					pause();
			}
		}
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}

	/**
	 * Only leaves play. Turns playTime from a start time into elapsed ms, so paused time is not
	 * counted; resuming reverses this.
	 */
	void pause() {
		if (state == 0) {
			pmenu = 0;
			state = 3;
			playTime = tlast - playTime;
			resetKeys();
		}
	}

	/**
	 * Puts the upgrade snapshot back if a replay had removed them, saves, and drops images and
	 * players; the loop ends at its next check of running.
	 */
	void shutdown() {
		if (upgradesDropped) {
			System.arraycopy(savedUpgrades, 0, Hero.upgrades, 0, 10);
			upgradesDropped = false;
		}
		saveOptions();
		for (int i = 0; i < 4; i++)
			imgs[i] = null;
		ui = null;
		stopSound();
		for (int i = 0; i < numSounds; i++)
			if (sounds[i] != null)
				sounds[i] = null;
		System.gc();
		running = 0;
	}

	/**
	 * Ends the current level. On success it marks it finished and scores it: level 0 done in 120 s
	 * with 2 hits gives 500 - 120 - 60 + 50 = 370, clamped at 0. On failure the upgrades go back
	 * to the snapshot taken at the start, so a retry starts from the same point.
	 */
	static void finishLevel(boolean flag) {
		if (flag) {
			open[oldLevel] = 1;
			// Turns the start time into whole seconds played; pauses were already taken out by
			// pause and resume.
			playTime = (tlast - playTime) / 1000L;
			score[oldLevel] = (short) (500L - playTime - hurtCount * 30 + levelBonus[oldLevel]);
			if (score[oldLevel] < 0)
				score[oldLevel] = 0;
			playSound(14, 1);
			// Restored before saving so a replay is never saved with its upgrades missing.
			if (upgradesDropped) {
				System.arraycopy(savedUpgrades, 0, Hero.upgrades, 0, 10);
				upgradesDropped = false;
			}
			saveOptions();
			state = 5;
		} else {
			System.arraycopy(savedUpgrades, 0, Hero.upgrades, 0, 10);
			if (upgradesDropped)
				upgradesDropped = false;
			state = 13;
		}
		// Only the sprite and tile sheets are dropped; the map buffer and level data stay.
		releaseResources(false);
	}

	/**
	 * Advances the direction and fire slots one tick: 1 becomes 2 (held) and -1 becomes 0, unless
	 * a buffered event is waiting, which then replaces the slot. Soft keys are cleared every tick,
	 * so each press counts once.
	 */
	static void updateKeys() {
		itime++;
		for (int i = 0; i <= 4; i++)
			if (bufkeys[i] == 0) {
				if (keys[i] == 1)
					keys[i] = 2;
				else if (keys[i] == -1)
					keys[i] = 0;
			} else {
				keys[i] = bufkeys[i];
				bufkeys[i] = 0;
			}
		keys[LEFTSOFT] = 0;
		keys[RIGHTSOFT] = 0;
	}

	/**
	 * One logic tick of the current state, then the key tick; soft keys are tested with >= 1
	 * because they only last one tick.
	 */
	void update() {
		if (legal)
			legal = false;
		switch (state) {
			case 0:
				// While a story message shows the level is frozen; paint advances the message.
				if (messages < 0) {
					if (keys[LEFTSOFT] < 1 && keys[RIGHTSOFT] < 1) {
						ui.update();
						break;
					}
					// Either soft key opens the pause menu.
					pause();
				}
				break;

			case 1:
				if (keys[LEFTSOFT] >= 1) {
					// No returns to whichever menu asked.
					state = pmenu < 0 ? 2 : 3;
				} else if (keys[RIGHTSOFT] >= 1) {
					// Quitting restores the snapshot so the upgrades are saved as they were at the
					// level start.
					System.arraycopy(savedUpgrades, 0, Hero.upgrades, 0, 10);
					if (upgradesDropped)
						upgradesDropped = false;
					running = 0;
				}
				break;

			case 2:
				if (keys[RIGHTSOFT] >= 1) {
					switch (menu) {
						case 0:
							// With progress, New Game first asks to wipe it; otherwise the intro
							// starts. The cursor moves to Continue for the way back.
							if (open[0] > 0) {
								state = 7;
							} else {
								scroll = 0;
								state = 9;
							}
							menu++;
							break;

						case 1:
							// Continue picks the first unfinished level.
							for (int i = 0; i < 8; i++)
								if (open[i] == 0) {
									level = i;
									break;
								}

							state = 4;
							break;

						case 2:
							state = 8;
							break;

						case 3:
							hints = (byte) (1 - hints);
							break;

						case 4:
							sfx = (byte) (1 - sfx);
							break;

						case 5:
							scroll = 0;
							state = 11;
							break;

						case 6:
							scroll = 0;
							state = 12;
							break;

						case 7:
							state = 1;
							break;
					}
					playSound(8, 1);
					resetKeys();
				} else if (keys[UP] == 1 || keys[LEFT] == 1) {
					playSound(7, 1);
					// Moves up with wrap and skips hidden items: Levels needs a finished level,
					// Continue needs one finished but not all. With nothing finished, up from 3
					// goes 2, then 1, then 0.
					menu = (menu + 8 - 1) % 8;
					if (menu == 2 && open[0] == 0)
						menu = 1;
					if (menu == 1 && (open[0] == 0 || open[7] > 0))
						menu = 0;
				} else if (keys[DOWN] == 1 || keys[RIGHT] == 1) {
					playSound(7, 1);
					// Same skipping downwards; with nothing finished, down from 0 lands on 3.
					menu = (menu + 1) % 8;
					if (menu == 1 && (open[0] == 0 || open[7] > 0))
						menu = 2;
					if (menu == 2 && open[0] == 0)
						menu = 3;
				}
				break;

			case 3:
				if (keys[RIGHTSOFT] >= 1) {
					switch (pmenu) {
						case 0:
							// Resume turns the elapsed time back into a start time: 15000 ms
							// elapsed and resumed at tlast 40000 gives 25000, so the clock carries
							// on from 15000.
							pmenu = -1;
							state = 0;
							playTime = tlast - playTime;
							break;

						case 1:
							hints = (byte) (1 - hints);
							break;

						case 2:
							sfx = (byte) (1 - sfx);
							break;

						case 3:
							state = 1;
							break;

						case 4:
							// Menu abandons the level: snapshot restored and level sheets dropped.
							System.arraycopy(savedUpgrades, 0, Hero.upgrades, 0, 10);
							if (upgradesDropped)
								upgradesDropped = false;
							pmenu = -1;
							releaseResources(false);
							state = 2;
							break;
					}
					playSound(8, 1);
					resetKeys();
				} else if (keys[UP] == 1 || keys[LEFT] == 1) {
					playSound(7, 1);
					pmenu = (pmenu + 5 - 1) % 5;
				} else if (keys[DOWN] == 1 || keys[RIGHT] == 1) {
					playSound(7, 1);
					pmenu = (pmenu + 1) % 5;
				}
				break;

			case 4:
				// Each frame runs one loading step, so the progress bar redraws between steps.
				subState++;
				switch (subState) {
					case 1:
						// Step 1 frees the last level's sheets, map and entities, and every
						// full-screen image, to make room.
						playSound(15, 1);
						releaseResources(false);
						release();
						loadImg(0);
						break;

					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Steps 2 to 7 read the level file in loadLevelData, keyed on subState.
						loadLevelData();
						// Step 7 sets oldLevel to level; if it did not, the file was not read
						// through and the menu is shown instead.
						if (subState == 7 && oldLevel != level) {
							state = 2;
							subState = 0;
						}
						break;

					case 8:
					case 9:
					case 10:
						// Steps 8 to 10 load the hero and enemy sheets and the tile sheet, one
						// group per step.
						loadResources(false);
						break;

					case 11:
						ui.reset();
						break;

					case 12:
						// Step 12 builds the tile buffer, which needs tileSheet and the tile size
						// read earlier.
						loadImg(1);
						break;

					case 13:
						state = 0;
						subState = 0;
						messages = -1;
						line = -1;
						mline = 0L;
						hurtCount = 0;
						// Play time runs from here; hurts and messages start clean.
						playTime = tlast;
						resetKeys();
						playSound(13, 1);
						// Snapshot taken before any drop, so it holds the full upgrades.
						System.arraycopy(Hero.upgrades, 0, savedUpgrades, 0, 10);
						// A level already finished is a replay. Its upgrades are taken from the
						// hero, and upgradesDropped makes later exits put the snapshot back.
						replay = open[oldLevel] > 0;
						if (replay) {
							Level.player.dropUpgrades(oldLevel);
							upgradesDropped = true;
						}
						break;
				}
				break;

			case 5:
				if (keys[RIGHTSOFT] >= 1) {
					// From a replay, Next goes to level select with the cursor on the following
					// level; after the last level it stays.
					if (replay) {
						if (oldLevel != 7) {
							level = oldLevel + 1;
						}
						state = 8;
					} else {
						// Finishing the last level for the first time shows the ending.
						if (oldLevel == 7) {
							level = 0;
							scroll = 0;
							resetKeys();
							state = 10;
							playSound(11, 1);
						} else {
							level = oldLevel + 1;
							state = 4;
						}
					}
				} else if (keys[LEFTSOFT] >= 1) {
					// Menu moves the cursor to the following level; after a first finish of the
					// last level the left button is not drawn and does nothing.
					if (oldLevel != 7) {
						level = oldLevel + 1;
						state = 2;
					} else if (replay) {
						state = 2;
					}
				}
				break;

			case 7:
				if (keys[RIGHTSOFT] >= 1) {
					// Yes wipes upgrades and finished flags in memory and starts the intro; they
					// are saved later.
					clearOptions();
					scroll = 0;
					state = 9;
					resetKeys();
				} else if (keys[LEFTSOFT] >= 1) {
					state = 2;
				}
				break;

			case 8:
				if (keys[LEFTSOFT] >= 1) {
					playSound(8, 1);
					state = 2;
				} else if (keys[RIGHTSOFT] >= 1) {
					// Only finished levels can be replayed. The cursor takes the level shown, the
					// nearest finished one at or below it.
					while (level > 0 && open[level] == 0)
						level--;
					// If no finished level is at or below the cursor, nothing starts.
					if (open[level] > 0) {
						playSound(8, 1);
						state = 4;
					}
				} else if (keys[UP] == 1 || keys[LEFT] == 1) {
					playSound(7, 1);
					// Steps back to the previous finished level, wrapping; the do-while stops
					// after a full circle, so it ends even when none is finished.
					int start = level;
					do
						level = (level + 8 - 1) % 8;
					while (open[level] == 0 && level != start);
				} else if (keys[DOWN] == 1 || keys[RIGHT] == 1) {
					playSound(7, 1);
					// Steps forward the same way: with open {1, 1, 0, ...} and level 1, levels 2
					// to 7 are skipped and it stops at 0.
					int start = level;
					do
						level = (level + 1) % 8;
					while (open[level] == 0 && level != start);
				}
				break;

			case 9:
				// The intro ends on a key once all of it was shown; a new game starts at level 0
				// with progress cleared.
				if (textDone && lastKey != -1) {
					clearOptions();
					level = 0;
					state = 4;
				}
				break;

			case 10:
				// After the ending the menu cursor rests on Levels.
				if (textDone && lastKey != -1) {
					state = 2;
					menu = 2;
				}
				break;

			case 11:
			case 12:
				if (textDone && lastKey != -1) {
				}
				break;

			case 13:
				if (keys[RIGHTSOFT] >= 1) {
					state = 4;
				} else if (keys[LEFTSOFT] >= 1) {
					state = 2;
				}
				break;

			case 14:
				legal = true;
				// Each legal page stays for 51 ticks, about 3.9 s at 77 ms per tick, while keys
				// are ignored.
				if (itime > 50) {
					itime = 0;
					legalIdx++;
					imgs[0] = null;
					if (legalIdx < 2) {
						loadImg(0, (new StringBuffer()).append("/legal")
								.append(legalIdx + 1).append(".png").toString());
					} else {
						state = 2;
						playSound(16, 1);
					}
				}
				break;
		}
		updateKeys();
	}

	/**
	 * Draws the current state; text pages and story lines also consume keys here. Ends by setting
	 * sync so run() can continue.
	 */
	public void paint(Graphics grip) {
		if (!ready || grip == null)
			return;
		g = grip;
		g.setFont(font);
		switch (state) {
			case 0:
				// Play is also drawn under the quit dialog and the pause menu, so these states
				// share the drawing.
				if (strikeTimer > 0)
					strikeTimer--;
				// fall through
			case 1:
			case 3:
				// Quit confirmation from the main menu (pmenu -1) uses the plain background
				// instead of the level.
				if (state == 1 && pmenu < 0) {
					drawBackground(1);
				} else {
					// The playfield is rows 20 to 139: map first, then the black top bar with the
					// lives HUD, the level, and the black bottom bar with the HUD again.
					drawAtPixel(Level.cameraX, Level.cameraY);
					g.setClip(0, 0, 128, 20);
					g.setColor(0);
					g.fillRect(0, 0, 128, 20);
					drawHud(1);
					ui.render();
					g.setClip(0, 140, 128, 20);
					g.setColor(0);
					g.fillRect(0, 140, 128, 20);
					drawHud(1);
				}
				if (state == 1) {
					switch (languageIndex) {
						case 0:
							drawText("Spiel verlassen ?", -1, 80 - fh / 2,
									0xFFEBAF, 0);
							break;

						case 2:
							drawText("Voulez-vous quitter", -1, 80 - fh,
									0xFFEBAF, 0);
							drawText("le jeu ?", -1, 80, 0xFFEBAF, 0);
							break;

						case 3:
							drawText("Vuoi uscire", -1, 80 - fh, 0xFFEBAF, 0);
							drawText("dal gioco ?", -1, 80, 0xFFEBAF, 0);
							break;

						case 4:
							drawText("\277Quiere abandonar", -1, 80 - fh,
									0xFFEBAF, 0);
							drawText("el juego ?", -1, 80, 0xFFEBAF, 0);
							break;

						case 1:
						default:
							drawText("Do you want to", -1, 80 - fh, 0xFFEBAF, 0);
							drawText("quit game ?", -1, 80, 0xFFEBAF, 0);
							break;
					}
					drawSoftButton(lang[languageIndex][1], lang[languageIndex][2]);
				} else {
					if (state == 0) {
						if (messages >= 0) {
							// checkStory returns true once line is past the message, and message 6
							// then sets the player's state; otherwise a key shows the next line
							// while mline is zero.
							if (checkStory(strings, messages, line)) {
								if (messages == 6)
									Level.player.setState(11, 1);
								messages = -1;
								line = -1;
							} else if (mline == 0L && lastKey > -1)
								line++;
							else if (tlast > mline)
								mline = 0L;
							// Keys are eaten while a message is up so the hero does not act on
							// them.
							resetKeys();
						}
					} else {
						drawText((new StringBuffer()).append(lang[languageIndex][3])
										.append(" ").append(oldLevel + 1).toString(),
								-1, 80 - fh - fh / 2, 0xFFEBAF, 0);
						drawText(lang[languageIndex][4], -1, 80 - fh / 2, 0xFFEBAF, 0);
						drawMenu(80 + fh / 2 + 2, pmenu, 0xFFEBAF);
					}
					drawHud(0);
				}
				break;

			case 5: {
				drawBackground(1);
				drawText(
						(new StringBuffer()).append(lang[languageIndex][7]).append(
								" ").append(playTime).append("s").toString(), -1, (80 -
								fh * 2) - 2, 0xFFEBAF, -1);
				drawText(
						(new StringBuffer()).append(lang[languageIndex][8]).append(
								" ").append(hurtCount).toString(), -1, 80 - fh,
						0xFFEBAF, -1);
				drawText(
						(new StringBuffer()).append(lang[languageIndex][9]).append(
								" ").append(score[oldLevel]).toString(), -1,
						80 + 2, 0xFFEBAF, -1);
				// Rank from score: 370 gives 3, and anything from 400 up gives 4. The rank blinks,
				// shown for half of each second.
				int j = score[oldLevel] / 100;
				if (j > 4)
					j = 4;
				if (tlast % 1000L > 500L)
					drawText(ranks[languageIndex][j], -1, 80 + fh + 4, levelCol[j], -1);
				if (replay)
					drawSoftButton(pmn[languageIndex][4], texts[languageIndex][2]);
				else if (oldLevel == 7)
					drawSoftButton(null, lang[languageIndex][10]);
				else
					drawSoftButton(pmn[languageIndex][4], lang[languageIndex][10]);
				break;
			}

			case 6:
				// Loaded on first paint, because run() paints the logo before initGame.
				if (imgs[0] == null) {
					loadImg(0, "/gameloft.png");
				}
				if (imgs[0] != null) {
					grip.setClip(0, 0, 128, 160);
					grip.setColor(0);
					grip.fillRect(0, 0, 128, 160);
					grip.drawImage(imgs[0], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;

			case 7:
				drawBackground(1);
				switch (languageIndex) {
					case 0:
						drawText("Daten zur\374cksetzen ?", -1, 80 - fh / 2,
								0xFFEBAF, 0);
						break;

					case 2:
						drawText("Confirmez-vous", -1, 80 - fh - fh / 2,
								0xFFEBAF, 0);
						drawText("l'effacement des", -1, 80 - fh / 2, 0xFFEBAF, 0);
						drawText("donn\351es ?", -1, 80 + fh / 2, 0xFFEBAF, 0);
						break;

					case 3:
						drawText("Vuoi resettare i dati ?", -1, 80 - fh / 2,
								0xFFEBAF, 0);
						break;

					case 4:
						drawText("\277Quiere borrar", -1, 80 - fh, 0xFFEBAF, 0);
						drawText("los datos ?", -1, 80, 0xFFEBAF, 0);
						break;

					case 1:
					default:
						drawText("Do you want to", -1, 80 - fh, 0xFFEBAF, 0);
						drawText("reset data ?", -1, 80, 0xFFEBAF, 0);
						break;
				}
				drawSoftButton(lang[languageIndex][1], lang[languageIndex][2]);
				break;

			case 2:
				// Keeps the cursor off a hidden Continue before drawing.
				if (menu == 1 && open[7] > 0)
					menu = 2;
				if (menu == 1 && open[0] == 0)
					menu = 0;
				drawBackground(2);
				drawMenu(80 + 8, menu, 0xFFEBAF);
				drawHud(0);
				break;

			case 4:
				if (subState < 12)
					drawBackground(2);
				drawText(
						(new StringBuffer()).append(lang[languageIndex][5]).append(
								" ").append(level + 1).toString(), -1, (80 + 8) -
								fh, 0xFFEBAF, 0);
				drawText(lang[languageIndex][6], -1, 80 + 13, 0xFFEBAF, 0);
				// The bar fills subState out of 12.
				drawLoading(subState, 12);
				break;

			case 8: {
				drawBackground(1);
				int k = 0xFEFE;
				int i = 0;
				int j = 0;
				drawText(lang[languageIndex][11], -1, 80 - fh, 0xFFEBAF, -1);
				int l;
				// Shows the nearest finished level at or below the cursor, which is what right
				// soft would start.
				for (l = level; open[l] == 0 && l >= 0; l--)
					;
				if (l < 0) {
					drawText(lang[languageIndex][12], -1, 80, 0xFFEBAF, 0);
					drawSoftButton(pmn[languageIndex][4], null);
					i = (128 - font.stringWidth(lang[languageIndex][12])) / 2 - 1;
					j = i + font.stringWidth(lang[languageIndex][12]) + 1;
				} else {
					drawText(
							(new StringBuffer()).append(lang[languageIndex][5])
									.append(" ").append(l + 1).toString(), -1,
							80, 0xFFEBAF, 0);
					drawSoftButton(pmn[languageIndex][4], lang[languageIndex][13]);
					i = (128 - font.stringWidth((new StringBuffer())
							.append(lang[languageIndex][5]).append(" ").append(
									l + 1).toString())) / 2 - 1;
					j = i + font.stringWidth((new StringBuffer()).append(
							lang[languageIndex][5]).append(" ").append(l + 1)
							.toString()) + 1;
				}
				// Arrow bounce: offset rises 0 to 8 then falls; menuAnim 12 gives offset 4.
				menuAnim = (menuAnim + 1) % 16;
				int offset = menuAnim;
				if (menuAnim > 8)
					offset = 16 - offset;
				// Each arrow is a 5×9 patch of misc: the clip is set at the spot and the sheet
				// drawn so its column 39 (left arrow) or 43 (right arrow), row 69, lands there.
				g.setClip(i - 5 - 3 - offset, 83, 5, 9);
				g.drawImage(misc, i - 5 - 3 - 39 - offset, 14, Graphics.TOP | Graphics.LEFT);
				g.setClip(j + 3 + offset, 83, 5, 9);
				g.drawImage(misc, j + 3 - 39 - 4 + offset, 14, Graphics.TOP | Graphics.LEFT);
				break;
			}

			case 9:
				drawBackground(1);
				dispText(intro, languageIndex, false);
				drawHud(0);
				break;

			case 10:
				drawBackground(3);
				dispText(ending, languageIndex, false);
				drawHud(0);
				break;

			case 11:
				drawBackground(1);
				dispDialog(control[languageIndex], true);
				break;

			case 12: {
				drawBackground(1);
				String s1;
				try {
					// Version text from the MIDlet's attributes, with a default if reading fails.
					s1 = midlet.getAppProperty("MIDlet-Version");
				} catch (Exception ex) {
					s1 = "0.0.1";
				}
				dispDialog((new StringBuffer()).append(about[languageIndex])
						.append(s1).append(credits[languageIndex]).toString(), true);
				break;
			}

			case 13:
				drawBackground(1);
				switch (languageIndex) {
					case 0:
						drawText("Level gescheitert", -1, 80 - fh / 2,
								0xFFEBAF, 0);
						break;

					case 2:
						drawText("Fin de la partie", -1, 80 - fh / 2, 0xFFEBAF,
								0);
						break;

					case 3:
						drawText("Livello non", -1, 80 - fh, 0xFFEBAF, 0);
						drawText("completato", -1, 80, 0xFFEBAF, 0);
						break;

					case 4:
						drawText("Nivel incompleto", -1, 80 - fh / 2, 0xFFEBAF,
								0);
						break;

					case 1:
					default:
						drawText("Level Failed", -1, 80 - fh / 2, 0xFFEBAF, 0);
						break;
				}
				drawSoftButton(pmn[languageIndex][4], lang[languageIndex][0]);
				break;

			case 14:
				if (imgs[0] != null) {
					g.setClip(0, 0, 128, 160);
					g.drawImage(imgs[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				break;

			default:
				break;
		}
		// Tells run() the frame is drawn; g is cleared so it is not used outside paint.
		sync = 1;
		g = null;
	}

	/**
	 * x -1 centres on the 128-pixel width. A non-negative bordercolor first draws the text shifted
	 * one pixel in each of four directions for an outline. Resets the clip to the full screen.
	 */
	static void drawText(String s, int x, int y, int color, int bordercolor) {

		if (x == -1)
			x = (128 - font.stringWidth(s)) / 2;
		g.setClip(0, 0, 128, 160);

		if (bordercolor >= 0) {
			g.setColor(bordercolor);
			g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 0 black, 1 story picture, 2 splash with strips of the menu art, 3 ending picture; each loads
	 * its image first through loadImg(int).
	 */
	private void drawBackground(int i) {
		switch (i) {
			case 0:
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				break;

			case 1:
				loadImg(3);
				g.setClip(0, 0, 128, 160);
				g.drawImage(imgs[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;

			case 2:
				loadImg(5);
				g.setClip(0, 0, 128, 160);
				g.drawImage(imgs[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				loadImg(2);
				// Menu art drawn centred 5 pixels up and clipped to rows 5 to 35, then its
				// top-left 65×10 corner again at the bottom.
				g.setClip(0, 5, 128, 31);
				g.drawImage(imgs[2], 64, -5, Graphics.TOP | Graphics.HCENTER);
				g.setClip(31, 149, 65, 10);
				g.drawImage(imgs[2], 31, 149, Graphics.TOP | Graphics.LEFT);
				break;

			case 3:
				loadImg(4);
				g.setClip(0, 0, 128, 160);
				g.drawImage(imgs[3], 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}

	/**
	 * Draws only the selected item, centred at y, with bouncing arrows; the list is the main menu
	 * in state 2 and the pause menu otherwise. Hints and sound items show On or Off. k wraps, so
	 * -1 reads as the last item.
	 */
	private void drawMenu(int y, int k, int c) {
		String s1 = "";
		int i = 0;
		int j = 0;
		if (state == 2) {
			i = (k + 8) % 8;
			String s = texts[languageIndex][i];
			if (i == 3)
				s = (new StringBuffer()).append(s).append(" ").append(
						hints != 0 ? lang[languageIndex][14] : lang[languageIndex][15])
						.toString();
			else if (i == 4)
				s = (new StringBuffer()).append(s).append(" ").append(
						sfx != 0 ? lang[languageIndex][14] : lang[languageIndex][15])
						.toString();
			s1 = s;
		} else {
			i = (k + 5) % 5;
			String s2 = pmn[languageIndex][i];
			if (i == 1)
				s2 = (new StringBuffer()).append(s2).append(" ").append(
						hints != 0 ? lang[languageIndex][14] : lang[languageIndex][15])
						.toString();
			else if (i == 2)
				s2 = (new StringBuffer()).append(s2).append(" ").append(
						sfx != 0 ? lang[languageIndex][14] : lang[languageIndex][15])
						.toString();
			s1 = s2;
		}
		drawText(s1, -1, y, c, 0);
		i = (128 - font.stringWidth(s1)) / 2 - 1;
		j = i + font.stringWidth(s1) + 1;
		menuAnim = (menuAnim + 1) % 16;
		int offset = menuAnim;
		if (menuAnim > 8)
			offset = 16 - offset;
		g.setClip(i - 5 - 3 - offset, y, 5, 9);
		// Same arrow patches as level select: row 69 of misc, placed at any y.
		g.drawImage(misc, i - 5 - 3 - 39 - offset, y - 69, Graphics.TOP | Graphics.LEFT);
		g.setClip(j + 3 + offset, y, 5, 9);
		g.drawImage(misc, j + 3 - 39 - 4 + offset, y - 69, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Left label at the left edge and right label right-aligned, both on the bottom row; null
	 * leaves that side empty.
	 */
	private static void drawSoftButton(String s, String s1) {
		if (s != null)
			drawText(s, 2, 160 - fh + 2, 0xFFEBAF, 0);
		if (s1 != null)
			drawText(s1, 128 - font.stringWidth(s1) - 2, 160 - fh + 2,
					0xFFEBAF, 0);
	}

	/**
	 * 0 draws a small mark in the bottom-right corner from misc; 1 draws the life icon and the
	 * lives left, 4 minus livesUsed.
	 */
	private static void drawHud(int i) {
		switch (i) {
			case 0:
				g.setClip(118, 154, 9, 5);
				g.drawImage(misc, 106, 119, Graphics.TOP | Graphics.LEFT);
				break;

			case 1:
				g.setClip(2, 3, 15, 15);
				g.drawImage(icon, 2, 3, Graphics.TOP | Graphics.LEFT);
				drawText((new StringBuffer()).append("x ").append(
						4 - Level.player.livesUsed).toString(), 20, -1, 0xFFEBAF, -1);
				break;
		}
	}

	/**
	 * Outline of 98×6 under the texts, filled i out of j of 96 pixels: step 6 of 12 gives 48.
	 */
	private void drawLoading(int i, int j) {
		g.setColor(0xFEFEFE);
		g.setClip(15, (88 + fh * 2) - 3, 98, 6);
		g.drawRect(15, (88 + fh * 2) - 3, 97, 5);
		g.setColor(0xFFEBAF);
		if (i > 0)
			g.fillRect(16, (88 + fh * 2) - 2, i * 96 / j, 4);
	}

	/**
	 * Returns the word at cursor i[0] up to the next space and moves the cursor past that space.
	 * The last word leaves the cursor at -1 so the next call returns null; two spaces in a row
	 * give an empty word.
	 */
	private static String nextWord(String s, int[] i) {
		String s1 = null;
		if (s != null && s.length() > 0 && i[0] < s.length() && i[0] >= 0) {
			int j = i[0];
			i[0] = s.indexOf(" ", i[0]);
			if (i[0] < 0)
				s1 = s.substring(j);
			else {
				s1 = s.substring(j, i[0]);
				i[0]++;
			}
		}
		return s1;
	}

	/**
	 * Greedy wrap to i pixels: a word joins the line while line, space and word fit, otherwise the
	 * line is stored and the word starts the next. A word wider than i keeps a line of its own.
	 * Lines are joined with '^'; empty input gives an empty string.
	 */
	private static String wrapText(String s, Font font1, int i) {
		int as[] = new int[1];
		Vector vector = new Vector();
		as[0] = 0;
		s = s.trim();
		String s1 = null, s2 = null;
		while ((s2 = nextWord(s, as)) != null) {
			if (s1 == null)
				s1 = s2;
			else if (font1.stringWidth((new StringBuffer()).append(s1).append(
					" ").append(s2).toString()) > i) {
				vector.addElement(s1);
				s1 = s2;
			} else
				s1 = (new StringBuffer()).append(s1).append(" ").append(s2)
						.toString();
		}
		String s4;
		if (s1 != null)
			vector.addElement(s1);
		s1 = "";
		for (i = 0; i < vector.size();) {
			s4 = (String) vector.elementAt(i);
			i++;
			s1 = (new StringBuffer()).append(s1).append("^").append(s4)
					.toString();
		}
		// Drops the '^' before the first line.
		if (i > 0)
			s1 = s1.substring(1);
		vector.removeAllElements();
		vector = null;
		return s1;
	}

	/**
	 * Wraps a '(--)' entry to 118 pixels once and stores it back into the array, so later frames
	 * draw the wrapped text directly.
	 */
	private static void dispText(String as[], int i, boolean flag) {
		if (as == null || as.length <= i || as[i] == null)
			return;
		if (as[i].startsWith("(--)") && font != null)
			as[i] = wrapText(as[i].substring("(--)".length()), font, 118);
		dispDialog(as[i], flag);
	}

	/**
	 * Draws one page of '^'-separated text: up to 9 rows from row scroll, each fh high, while a
	 * '^~' separator advances only half a row. flag adds soft buttons and page keys; without it
	 * any key turns the page until the end.
	 */
	private static void dispDialog(String s, boolean flag) {
		int i = 0;
		int l = 0;
		int i1 = 9;
		int j = flag ? 4 : 8;
		// Rows before scroll start above the top and are only stepped over: scroll 9 with fh 16
		// starts at 4 - 144.
		int k = j - scroll * (fh + i);
		// bit 1: earlier page exists, bit 0: more text follows
		int j1 = (scroll / 9 > 0) ? 3 : 1;
		textDone = false;
		boolean flag2 = false;
		for (int l1 = 0;; l1++) {
			// Stops below the ninth row: with fh 16 and top 4, at 133.
			if (k >= j + (fh + i) * (i1 - 1) + 1)
				break;
			int i2 = s.indexOf('^', l);
			if (i2 < 0)
				i2 = s.length();
			else if (i2 + 1 < s.length() && s.charAt(i2 + 1) == '~')
				flag2 = true;
			String s1 = s.substring(l, i2);
			if (k >= j) {
				Vector vector = new Vector();
				int i3 = 0;
				while (s1.length() > 0) {
					// '#<...>' parts are split out; even parts are plain, odd parts highlighted,
					// and the row is centred on their total width.
					int i4 = s1.indexOf("#<");
					int j2 = -1;
					if (i4 >= 0)
						j2 = s1.indexOf(">", i4 + 2);
					if (j2 >= 0) {
						String s2 = s1.substring(0, i4);
						String s4 = s1.substring(i4 + 2, j2);
						vector.addElement(s2);
						vector.addElement(s4);
						s1 = s1.substring(j2 + 1);
						i3 += font.stringWidth(s2) + font.stringWidth(s4);
					} else {
						vector.addElement(s1);
						i3 += font.stringWidth(s1);
						s1 = "";
					}
				}
				int j3 = (128 - i3) / 2;
				int l2 = 0;
				for (int k2 = 0; k2 < vector.size(); k2++) {
					int i5 = l2 != 0 ? 0xFFFF00 : 0xFFEBAF;
					String s3 = (String) vector.elementAt(k2);
					// Story pages use an outline, other pages a one-pixel shadow.
					if (state != 10 && state != 9) {
						drawText(s3, j3 + 1, k + 1, 0x444444, -1);
						drawText(s3, j3, k, i5, -1);
					} else {
						drawText(s3, j3, k + 1, i5, 0x444444);
					}
					j3 += font.stringWidth(s3);
					l2 = (l2 + 1) % 2;
				}
				vector.removeAllElements();
				vector = null;
			}
			if (flag2) {
				flag2 = false;
				i2++;
				// (16 + 1) / 2 = 8 pixels for a half row.
				k += (fh + i + 1) / 2;
			} else {
				k += fh + i;
			}
			l = i2 + 1;
			// Past the end of the text this page is the last, so the more-text bit is cleared.
			if (l > s.length()) {
				textDone = true;
				j1 &= ~1;
				break;
			}
		}

		if (flag) {
			drawScrollButtons(j1);
			if (lastKey != -1) {
				boolean flag3 = (j1 & 2) != 0;
				boolean flag4 = (j1 & 1) != 0;
				// Back-type keys go to the previous page, or to the menu when there is none; other
				// keys go to the next page, or leave from the last page.
				switch (lastKey) {
					case UP:
					case LEFT:
					case LEFTSOFT:
						if (flag3) {
							scroll -= i1;
							textDone = false;
							break;
						}
						if (flag4) {
							textDone = true;
							state = 2;
							break;
						}
						// fall through
					default:
						if (flag4) {
							scroll += i1;
						} else {
							textDone = true;
							state = 2;
						}
						break;
				}
				resetKeys();
			}
		} else if (!textDone && lastKey != -1) {
			scroll += i1;
			resetKeys();
		}
	}

	/**
	 * Wraps the message to 103 pixels once, as dispText does, and draws its line j; returns true
	 * when there is no such message or line.
	 */
	static boolean checkStory(String as[], int i, int j) {
		if (as == null || as.length <= i || as[i] == null)
			return true;
		if (as[i].startsWith("(--)") && font != null)
			as[i] = wrapText(as[i].substring("(--)".length()), font, 103);
		return drawLine(as[i], j);
	}

	/**
	 * Walks the '^'-separated lines to line i and draws it centred on the bottom bar; returns
	 * false when drawn and true when i is past the last line.
	 */
	static boolean drawLine(String s, int i) {
		int j = 0;
		boolean flag = true;
		int k = 0;
		do {
			int end = s.indexOf('^', j);
			if (end == -1) {
				end = s.length();
			}
			if (k == i) {
				String s1 = s.substring(j, end);
				int i1 = font.stringWidth(s1) + 2;
				// Wide lines get 9 more pixels in the width used for centring, which moves them
				// left.
				if (i1 > 108)
					i1 += 9;
				drawText(s1, (128 - i1) / 2, 160 - fh - 1, 0xFFEBAF, -1);
				flag = false;
				return flag;
			}
			j = end + 1;
			if (j > s.length()) {
				break;
			}
			k++;
		} while (true);
		return flag;
	}

	/**
	 * Keeps one full-screen image group in memory. j is the group now held, tested in the order
	 * map, menu, slot 0, ending, splash; asking for it again returns at once. 0 frees every
	 * full-screen image, 1 does the same and builds the tile buffer, 2 to 5 load menu, story,
	 * ending or splash if absent without freeing others. Leaving group 1 frees the buffer.
	 */
	void loadImg(int i) {
		int j = 0;
		if (map != null)
			j = 1;
		else if (imgs[2] != null)
			j = 2;
		else if (imgs[0] != null)
			j = 3;
		else if (imgs[3] != null)
			j = 4;
		else if (imgs[1] != null)
			j = 5;
		if (j == i)
			return;
		if (j == 1) {
			map = null;
			System.gc();
		}
		switch (i) {
			case 0:
			case 1:
				imgs[2] = null;
				imgs[0] = null;
				imgs[3] = null;
				imgs[1] = null;
				System.gc();
				if (i == 1) {
					mapXTiles = tileSheet.getWidth() / tileWidth;
					// Two tiles larger than the view, masked to whole tiles: with 8-pixel tiles
					// (128 + 16) & ~7 = 144 and (120 + 16) & ~7 = 136.
					mapW = 128 + tileWidth * 2 & ~(tileWidth - 1);
					mapH = 120 + tileHeight * 2 & ~(tileHeight - 1);
					map = Image.createImage(mapW, mapH);
					doRedraw = true;
				}
				break;

			case 2:
				if (imgs[2] == null)
					loadImg(2, "/menu.png");
				break;

			case 3:
				if (imgs[0] == null)
					loadImg(0, "/story.png");
				break;

			case 4:
				if (imgs[3] == null)
					loadImg(3, "/storyend.png");
				break;

			case 5:
				if (imgs[1] == null)
					loadImg(1, "/splash.png");
				break;
		}
	}

	/**
	 * Loads a resource image into slot i; on failure returns false and the slot is left as it was.
	 */
	static boolean loadImg(int i, String s) {
		try {
			imgs[i] = Image.createImage(s);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Reads record 1 into buf and unpacks it only when it is exactly 36 bytes; otherwise the
	 * defaults stay. An empty store resets progress. Errors are printed and ignored.
	 */
	static synchronized void loadOptions() {
		int i = 0;
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("POP2RECORD", true);
			int j;
			if (recordstore.getNumRecords() > 0) {
				j = recordstore.getRecord(1, buf, 0);
				recordstore.closeRecordStore();
				recordstore = null;
				if (j == buf.length) {
					for (i = 0; i < 10; i++)
						Hero.upgrades[i] = buf[i];

					int l = i;
					for (i = 0; i < open.length; i++)
						open[i] = buf[i + l];

					l += i;
					sfx = buf[l++];
					hints = buf[l++];
					// Low byte masked, high byte keeps its sign: bytes 0x72, 0x01 give 114 + 256 =
					// 370.
					for (int k = 0; k < score.length; k++)
						score[k] = (short) ((buf[k * 2 + l] & 0xff) + (buf[k * 2 +
								l + 1] << 8));
				}
			} else {
				clearOptions();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (recordstore != null) {
				try {
					recordstore.closeRecordStore();
					recordstore = null;
				} catch (Exception exception1) {
				}
			}
		}
	}

	/**
	 * Clears upgrades and finished flags in memory only; scores and options stay.
	 */
	static void clearOptions() {
		for (int i = 0; i < 10; i++)
			Hero.upgrades[i] = 0;

		for (int i = 0; i < open.length; i++)
			open[i] = 0;

	}

	/**
	 * Packs the record layout into buf and writes it as record 1. The store is opened without
	 * creating it, relying on loadOptions; if it is missing the error is printed and nothing is
	 * saved.
	 */
	static synchronized void saveOptions() {
		int i;
		for (i = 0; i < 10; i++)
			buf[i] = Hero.upgrades[i];

		int l = i;
		int k;
		for (k = 0; k < open.length; k++)
			buf[k + l] = open[k];

		l += k;
		buf[l] = sfx;
		l++;
		buf[l] = hints;
		l++;
		for (int i1 = 0; i1 < score.length; i1++) {
			// Little-endian: 370 is stored as 0x72, 0x01.
			buf[i1 * 2 + l] = (byte) score[i1];
			buf[i1 * 2 + l + 1] = (byte) (score[i1] >> 8);
		}

		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("POP2RECORD", false);
			if (recordstore.getNumRecords() > 0) {
				recordstore.setRecord(1, buf, 0, buf.length);
			} else {
				recordstore.addRecord(buf, 0, buf.length);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (recordstore != null) {
				try {
					recordstore.closeRecordStore();
					recordstore = null;
				} catch (Exception exception1) {
				}
			}
		}
	}

	// big-endian 16-bit value
	static final int readShort(byte[] bs, int i) {
		// Bytes are signed, so 256 is added back for negative ones: 0x01, 0xFF gives 256 - 1 + 256
		// = 511.
		int j = bs[i++];
		if (j < 0)
			j += 256;
		int k = (j << 8) + bs[i];
		if (bs[i] < 0)
			k += 256;
		return k;
	}

	// big-endian 32-bit value
	static final int readInt(byte[] bs, int i) {
		int j = 0;

		for (int k = 0; k < 4; k++) {
			// Each byte is added signed, then corrected by 256: 00 00 01 80 ends as 256 - 128 +
			// 256 = 384.
			j = (j << 8) + bs[i];
			if (bs[i] < 0)
				j += 256;
			i++;
		}

		return j;
	}

	// little-endian value of j bytes
	static int readLittleEndian(byte[] bs, int i, int j) {
		int k = 0;

		// From the last byte down, so the byte at i is least significant: {0x10, 0x00} gives 16.
		for (int l = j - 1; l >= 0; l--) {
			k = (k << 8) + bs[l + i];
			if (bs[l + i] < 0)
				k += 256;
		}

		return k;
	}

	/**
	 * Loading steps 2 to 7 on the per-language level file. Its header is a count and a table of
	 * 4-byte big-endian section end offsets, counted from the end of the header: strings,
	 * playfield, scene, animations. Each step adds the bytes it consumed to off and must land on
	 * its section end; a mismatch or read error ends the app.
	 */
	void loadLevelData() {
		try {
			switch (subState) {
				case 2: {
					String s = "/o";
					switch (languageIndex) {
						case 0:
							s = (new StringBuffer()).append(s).append("DE").toString();
							break;

						case 2:
							s = (new StringBuffer()).append(s).append("FR").toString();
							break;

						case 3:
							s = (new StringBuffer()).append(s).append("IT").toString();
							break;

						case 4:
							s = (new StringBuffer()).append(s).append("SP").toString();
							break;

						case 1:
						default:
							s = (new StringBuffer()).append(s).append("EN").toString();
							break;
					}
					s = (new StringBuffer()).append(s).append(".bin").toString();
					// Step 2 opens the file and reads the header.
					levelFile = new DataInputStream(getClass().getResourceAsStream(s));
					recs = levelFile.readUnsignedShort();
					offsets = new byte[recs * 4];
					levelFile.readFully(offsets, 0, recs * 4);
					headerSize = 2 + recs * 4;
					off += headerSize;
					break;
				}

				case 3:
					// Strings are read only on the first load; later the section is skipped by its
					// length, which equals its end offset since it comes first.
					if (strings == null)
						off += loadStrings(levelFile);
					else
						off += levelFile.skipBytes(readInt(offsets, 0));
					if (off != readInt(offsets, 0) + headerSize)
						throw new Exception("error string size");
					break;

				case 4:
					off += loadPlayfield(levelFile);
					if (off != readInt(offsets, 4) + headerSize)
						throw new Exception("error playfield size");
					break;

				case 5:
					off += loadScene(levelFile);
					if (off != readInt(offsets, 8) + headerSize)
						throw new Exception("error scene size");
					break;

				case 6:
					off += loadAnims(levelFile);
					if (off != readInt(offsets, 12) + headerSize)
						throw new Exception("error animation size");
					break;

				case 7:
					// Step 7 records which level is loaded and closes the file.
					oldLevel = level;
					recs = 0;
					off = 0;
					headerSize = 0;
					levelFile.close();
					levelFile = null;
					offsets = null;
					System.gc();
					break;
			}
		} catch (Exception exception) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Reads the string section: a count, an index table that is skipped, then one UTF string each.
	 * The size counts 2 bytes plus one per character, which matches the bytes read for ASCII text;
	 * accented letters are stored as three-character ASCII sequences and swapped in only after
	 * counting.
	 */
	int loadStrings(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			stream.skipBytes(count * 4);
			int size = 2 + count * 4;
			if (strings == null)
				strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = stream.readUTF();
				size += 2 + strings[i].length();
				strings[i] = replaceString(strings[i], "a**", "\u00e4");
				strings[i] = replaceString(strings[i], "o**", "\u00f6");
				strings[i] = replaceString(strings[i], "u**", "\u00fc");
				strings[i] = replaceString(strings[i], "a``", "\u00e0");
				strings[i] = replaceString(strings[i], "e''", "\u00e9");
				strings[i] = replaceString(strings[i], "e``", "\u00e8");
				strings[i] = replaceString(strings[i], "i^^", "\u00ee");
				strings[i] = replaceString(strings[i], "o``", "\u00f2");
				strings[i] = replaceString(strings[i], "a''", "\u00e1");
				strings[i] = replaceString(strings[i], "!''", "\u00a1");
				strings[i] = replaceString(strings[i], "?''", "\u00bf");
				strings[i] = replaceString(strings[i], "i''", "\u00ed");
				strings[i] = replaceString(strings[i], "o''", "\u00f3");
				strings[i] = replaceString(strings[i], "u''", "\u00fa");
			}
			return size;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Reads a table of cumulative end offsets per level, then the blocks. The chosen block starts
	 * with five shorts: the tile sheet's string index, map width and height in tiles, tile width
	 * and height; the rest is the map. Ends {400, 900, 1500} and level 1: skip 400, read 500, skip
	 * 600.
	 */
	int loadPlayfield(DataInputStream stream) {
		try {
			int k = stream.readUnsignedShort();
			byte table[] = new byte[k * 4];
			stream.readFully(table, 0, k * 4);
			// An out-of-range level falls back to 0.
			if (level >= k || level < 0)
				level = 0;
			int i = 0;
			if (level > 0)
				i = readInt(table, (level - 1) * 4);
			int size = readInt(table, level * 4) - i;
			int read = 2 + k * 4 + stream.skipBytes(i);
			int l = readInt(table, (k - 1) * 4) - size - i;
			stringsIdx = stream.readUnsignedShort();
			mapSizeX = stream.readUnsignedShort();
			mapSizeY = stream.readUnsignedShort();
			tileWidth = stream.readUnsignedShort();
			tileHeight = stream.readUnsignedShort();
			read += 10;
			size -= 10;
			mapTiles = new byte[size];
			stream.readFully(mapTiles, 0, size);
			return read + size + stream.skipBytes(l);
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Same table layout as the playfield; only this level's entity block is handed to
	 * ui.loadEntities, whose return value joins the byte count.
	 */
	int loadScene(DataInputStream stream) {
		try {
			int i = stream.readUnsignedShort();
			byte table[] = new byte[i * 4];
			stream.readFully(table, 0, i * 4);
			int j = 0;
			if (level > 0)
				j = readInt(table, (level - 1) * 4);
			int k = readInt(table, level * 4) - j;
			return 2 + i * 4 + stream.skipBytes(j) + ui.loadEntities(stream, k)
					+ stream.skipBytes(readInt(table, (i - 1) * 4) - k - j);
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * A count, then per sprite set an ignored 2-byte value and the set's own data; replaces
	 * Level.spriteSets. Returns bytes consumed, 0 on any error.
	 */
	int loadAnims(DataInputStream stream) {
		try {
			int i = stream.readUnsignedShort();
			int size = 2;
			Level.spriteSets = new SpriteSet[i];
			for (int j = 0; j < i; j++) {
				stream.readUnsignedShort();
				size += 2;
				SpriteSet set = new SpriteSet();
				Level.spriteSets[j] = set;
				size += set.load(stream);
			}
			return size;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Drops the level map and entities; oldLevel -1 marks nothing loaded.
	 */
	void release() {
		oldLevel = -1;
		mapTiles = null;
		ui.release();
	}

	/**
	 * misc and icon are loaded on every call if absent; with flag false one more group is chosen
	 * by subState 8, 9 or 10. The tile sheet name comes from strings[stringsIdx], so it needs the
	 * playfield step first. Failures leave the image null.
	 */
	static void loadResources(boolean flag) {
		try {
			if (misc == null)
				misc = Image.createImage("/misc.png");
			if (icon == null)
				icon = Image.createImage("/icon.png");
			if (!flag) {
				switch (subState) {
					case 8:
						if (prince == null)
							prince = Image.createImage("/prince.png");
						break;

					case 9:
						if (sand == null)
							sand = Image.createImage("/sand.png");
						if (sandman == null)
							sandman = Image.createImage("/sandman.png");
						break;

					case 10:
						if (tileSheet == null)
							tileSheet = Image.createImage((new StringBuffer()).append(
									"/").append(strings[stringsIdx]).toString());
						break;

					default:
						break;
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Frees the per-level sheets; flag also frees the ones kept for the menus.
	 */
	static void releaseResources(boolean flag) {
		prince = null;
		sand = null;
		sandman = null;
		tileSheet = null;
		if (flag) {
			misc = null;
			icon = null;
		}
		System.gc();
	}

	/**
	 * Reads /sound.bin: a 2-byte little-endian count, then per sound a type byte, a 2-byte
	 * little-endian length and the data. Type 1 is WAV, anything else MIDI. Each player gets this
	 * object as listener so end of media is reported.
	 */
	void loadSounds() {
		try {
			String s = "/sound.bin";
			DataInputStream inputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
			byte header[] = new byte[2];
			inputstream.readFully(header);
			numSounds = readLittleEndian(header, 0, 2);
			sounds = new Player[numSounds];
			byte entry[] = new byte[3];
			for (int i = 0; i < numSounds; i++) {
				inputstream.readFully(entry);
				byte type = entry[0];
				int j = readLittleEndian(entry, 1, 2);
				byte data[] = new byte[j];
				inputstream.readFully(data, 0, j);
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				// A sound the phone cannot play stays null, and the rest still load.
				try {
					switch (type) {
						case 1:
							sounds[i] = Manager.createPlayer(stream, "audio/x-wav");
							break;

						default:
							sounds[i] = Manager.createPlayer(stream, "audio/midi");
							break;
					}
					sounds[i].addPlayerListener(this);
				} catch (Exception exception) {
				}
			}

			curSound = -1;
			inputstream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * One sound plays at a time; starting another stops and releases the current one. -1 stops.
	 * A sound that did not load is skipped.
	 */
	public static synchronized void playSound(int i, int j) {
		if (sfx == 0)
			return;
		// Out-of-range indexes are ignored.
		if (i < -1 || i >= numSounds || i >= 0 && sounds[i] == null)
			return;
		if (i == -1) {
			stopSound();
			return;
		}
		// The same sound again is stopped if playing and started again without being released.
		if (curSound == i) {
			if (sounds[curSound].getState() == Player.STARTED) {
				try {
					sounds[curSound].stop();
				} catch (Exception exception) {
				}
			}
			try {
				sounds[curSound].start();
			} catch (Exception exception1) {
			}
			return;
		}
		if (curSound >= 0 && curSound < numSounds)
			stopSound();
		try {
			// Prefetch acquires the player's resources before start; failures here are ignored
			// like those of start.
			sounds[i].prefetch();
		} catch (Exception exception2) {
		}
		curSound = i;
		try {
			sounds[i].start();
		} catch (Exception exception3) {
		}
	}

	public static synchronized void stopSound() {
		// -1 or an out-of-range index means nothing is current.
		if (curSound < 0 || curSound >= numSounds)
			return;
		if (sounds[curSound].getState() == Player.STARTED) {
			try {
				sounds[curSound].stop();
			} catch (Exception exception) {
			}
		}
		// After stop the player is PREFETCHED, and deallocate releases its resources.
		if (sounds[curSound].getState() == Player.PREFETCHED)
			sounds[curSound].deallocate();
		curSound = -1;
	}

	/**
	 * Draws the 128×120 view at camera pixel (i, j) through the wrap-around buffer map. It tracks
	 * the tiles in view, one extra tile wide and tall, and when the camera crosses a tile only the
	 * newly exposed columns or rows are drawn; the buffer is then copied to the screen in 1, 2 or
	 * 4 pieces where the view wraps.
	 */
	void drawAtPixel(int i, int j) {
		Graphics graphics = map.getGraphics();
		int k0 = i / tileWidth;
		int k1 = k0 + 128 / tileWidth + 1;
		int l0 = j / tileHeight;
		int l1 = l0 + 120 / tileHeight + 1;
		if (doRedraw) {
			doRedraw = false;
			drawMap(graphics, k0, l0, k1, l1);
			oldfx0 = k0;
			oldfy0 = l0;
			oldfx1 = k1;
			oldfy1 = l1;
		}
		if (oldfx0 != k0) {
			int k2, k3;
			// Moving right draws the columns past the old right edge, moving left those before the
			// old left edge.
			if (oldfx0 < k0) {
				k2 = oldfx1 + 1;
				k3 = k1;
			} else {
				k2 = k0;
				k3 = oldfx0 - 1;
			}
			drawMap(graphics, k2, l0, k3, l1);
			oldfx0 = k0;
			oldfx1 = k1;
		}
		if (oldfy0 != l0) {
			int l2, l3;
			if (oldfy0 < l0) {
				l2 = oldfy1 + 1;
				l3 = l1;
			} else {
				l2 = l0;
				l3 = oldfy0 - 1;
			}
			drawMap(graphics, k0, l2, k1, l3);
			oldfy0 = l0;
			oldfy1 = l1;
		}
		// View position in the buffer; an end below the start means the view wraps. mapW 144 and i
		// 100 give k0 100 and k1 84, so 44 columns come from buffer x 100 and 84 from x 0, placed
		// at screen x 44.
		k0 = i % mapW;
		l0 = j % mapH;
		k1 = (i + 128) % mapW;
		l1 = (j + 120) % mapH;
		if (k1 > k0) {
			if (l1 > l0) {
				drawBuffer(k0, l0, 128, 120, 0, 20);
			} else {
				drawBuffer(k0, l0, 128, 120 - l1, 0, 20);
				drawBuffer(k0, 0, 128, l1, 0, (20 + 120) - l1);
			}
		} else {
			if (l1 > l0) {
				drawBuffer(k0, l0, 128 - k1, 120, 0, 20);
				drawBuffer(0, l0, k1, 120, 128 - k1, 20);
			} else {
				drawBuffer(k0, l0, 128 - k1, 120 - l1, 0, 20);
				drawBuffer(k0, 0, 128 - k1, l1, 0, (20 + 120) - l1);
				drawBuffer(0, l0, k1, 120 - l1, 128 - k1, 20);
				drawBuffer(0, 0, k1, l1, 128 - k1, (20 + 120) - l1);
			}
		}
	}

	/**
	 * Draws cells [i..k]×[j..l] into the buffer at their positions modulo its size. Each cell is 2
	 * bytes: bit 0 of the first byte and the second byte form a 9-bit tile number, bits 1 to 5 the
	 * type read by tileType, bit 6 a horizontal mirror and bit 7 a vertical flip. Cells outside
	 * the map or with first byte 0xFF are black.
	 */
	void drawMap(Graphics graphics, int i, int j, int k, int l) {
		int x = i * tileWidth % mapW;
		int y = j * tileHeight % mapH;
		for (int iy = j; iy <= l; iy++) {
			int ox = x;
			for (int ix = i; ix <= k; ix++) {
				int p = tileAddress(ix, iy);
				graphics.setClip(ox, y, tileWidth, tileHeight);
				if (p < 0 || mapTiles[p] == -1) {
					graphics.setColor(0);
					graphics.fillRect(ox, y, tileWidth, tileHeight);
				} else {
					// Bytes 0x41, 0x05 give tile 256 + 5 = 261, mirrored.
					int n = ((mapTiles[p] & 1) << 8) + (mapTiles[p + 1] & 0xff);
					// The sheet has mapXTiles tiles per row.
					int sy = n / mapXTiles * tileHeight;
					// With 16 tiles a row and 8-pixel tiles, tile 261 sits at column 5, row 16, so
					// sx 40 and sy 128.
					int sx = n % mapXTiles * tileWidth;
					int mt = 0;
					if ((mapTiles[p] & 0x40) != 0)
						mt |= 2;
					if ((mapTiles[p] & 0x80) != 0)
						mt |= 1;
					// Transform values are the Sprite constants: 2 mirror, 1 mirror rotated 180 (a
					// vertical flip), and both bits give 3, rotation by 180.
					graphics.drawRegion(tileSheet, sx, sy, tileWidth, tileHeight, mt, ox, y,
							Graphics.TOP | Graphics.LEFT);
				}
				ox += tileWidth;
				if (ox >= mapW)
					ox -= mapW;
			}

			y += tileHeight;
			if (y >= mapH)
				y -= mapH;
		}

	}

	/**
	 * Byte offset of a cell in mapTiles, or -1 outside the map.
	 */
	int tileAddress(int i, int j) {
		if (i < 0 || i >= mapSizeX || j < 0 || j >= mapSizeY)
			return -1;
		return (j * mapSizeX + i) * 2;
	}

	/**
	 * Type bits 1 to 5 of a cell; outside the map reads as 3, raw 2 is reported as 1 and raw 1 as
	 * 3.
	 */
	static byte tileType(int i, int j) {
		if (i < 0 || i >= mapSizeX || j < 0 || j >= mapSizeY)
			return 3;
		byte b = (byte) ((mapTiles[(j * mapSizeX + i) * 2] & 0x3e) >> 1);
		if (b == 2)
			return 1;
		if (b == 1)
			return 3;
		else
			return b;
	}

	/**
	 * Copies buffer rectangle (sx, sy, c, d) to screen (dx, dy): the whole buffer is drawn offset
	 * so (sx, sy) lands at (dx, dy), and the clip, kept inside rows 20 to 139, shows only that
	 * piece.
	 */
	void drawBuffer(int sx, int sy, int c, int d, int dx, int dy) {
		int cx = Math.max(0, dx);
		int cy = Math.max(20, dy);
		int cw = Math.min(128 - cx, c);
		int ch = Math.min((20 + 120) - cy, d);
		g.setClip(cx, cy, cw, ch);
		g.drawImage(map, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Drops all key state and pending events; used after actions so one press is not seen twice.
	 */
	static void resetKeys() {
		for (int i = 0; i < 7; i++) {
			keys[i] = 0;
			bufkeys[i] = 0;
		}

		lastKey = -1;
		itime = 0;
	}

	/**
	 * Maps key codes to slots: 50, 52, 54 and 56 are the digit keys 2, 4, 6 and 8, and 53 (key 5)
	 * is fire in play and select elsewhere; the negative codes are mapped alongside them. Ignored
	 * while the legal screens show.
	 */
	protected void keyPressed(int i) {
		if (legal)
			return;
		int k = -1;
		switch (i) {
			default:
				break;

			case -7:
				k = RIGHTSOFT;
				break;

			case -6:
				k = LEFTSOFT;
				break;

			case 53:
			case -5:
				lastKey = -1;
				if (state == 0)
					k = 4;
				else
					k = RIGHTSOFT;
				break;

			case 54:
			case -4:
				k = RIGHT;
				break;

			case 52:
			case -3:
				k = LEFT;
				break;

			case 56:
			case -2:
				k = DOWN;
				break;

			case 50:
			case -1:
				k = UP;
				break;
		}
		if (k > -1) {
			// Pressing left or right again within 4 ticks of the last press during play marks it
			// 3, a double tap.
			if (state == 0 && lastKey == k && (lastKey == LEFT || lastKey == RIGHT) &&
					itime <= 4)
				keys[k] = 3;
			else {
				lastKey = (byte) k;
				itime = 0;
				// A release not yet seen this tick is kept; the press waits in bufkeys for the
				// next tick so both register.
				if (keys[k] == -1)
					bufkeys[k] = 1;
				else {
					keys[k] = 1;
					bufkeys[k] = 0;
				}
			}
		}
	}

	/**
	 * Soft keys have no release case, since updateKeys clears them every tick. A release of a key
	 * pressed this same tick is buffered so the press is seen for one tick.
	 */
	protected void keyReleased(int i) {
		if (legal)
			return;
		int k = -1;
		switch (i) {
			default:
				break;

			case 53:
			case -5:
				if (state == 0)
					k = 4;
				break;

			case 54:
			case -4:
				k = RIGHT;
				break;

			case 52:
			case -3:
				k = LEFT;
				break;

			case 56:
			case -2:
				k = DOWN;
				break;

			case 50:
			case -1:
				k = UP;
				break;
		}
		if (k > -1) {
			if (k != 4)
				strikeTimer = 0;
			if (keys[k] == 1)
				bufkeys[k] = -1;
			else {
				keys[k] = -1;
				bufkeys[k] = 0;
			}
		}
	}

	/**
	 * Losing the screen pauses play; pause does nothing outside state 0.
	 */
	protected void hideNotify() {
		pause();
	}

	protected void showNotify() {
	}

	/**
	 * Called on the player's own thread; only the sound still current is stopped.
	 */
	public void playerUpdate(Player player, String s, Object obj) {
		// Locks the same monitor as the static synchronized sound methods, so this cannot run in
		// the middle of playSound or stopSound.
		synchronized (GameMain.class) {
			if (s == "endOfMedia" && curSound >= 0 && sounds[curSound] == player)
				stopSound();
		}
	}

	/**
	 * Right shows Next while text follows, else Menu. Left shows Back when an earlier page exists,
	 * else Menu when the right shows Next, else nothing.
	 */
	private static void drawScrollButtons(int i) {
		boolean flag = (i & 2) != 0;
		boolean flag1 = (i & 1) != 0;
		String s = null;
		String s1;
		if (flag1)
			s1 = lang[languageIndex][10];
		else
			s1 = pmn[languageIndex][4];
		if (flag)
			s = lang[languageIndex][16];
		else if (flag1)
			s = pmn[languageIndex][4];
		drawSoftButton(s, s1);
	}

	/**
	 * Replaces every occurrence of s1 with s2, searching again from the start after each
	 * replacement.
	 */
	public static String replaceString(String s, String s1, String s2) {
		String s3 = s;
		int i = 0;
		for (int j = s3.indexOf(s1, i); j >= 0; j = s3.indexOf(s1, i)) {
			s3 = (new StringBuffer()).append(s3.substring(0, j)).append(s2)
					.append(s3.substring(j + s1.length())).toString();
		}
		return s3;
	}
}
