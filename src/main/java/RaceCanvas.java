/*
 * Runs the game screen as a state machine keyed by the integer state, covering the menus, the race
 * countdown, the race itself and the result and info screens. tick calls updateGame and then
 * repaints, so each frame first advances timers, car physics and AI, then paint draws the M3G
 * world into the chosen viewport and drawState overlays the HUD or menu. Every screen change goes
 * through setState, which saves settings or career data when some screens are left, rebuilds the
 * 3D scene through buildScene when needed and records the screen to return to. Career progress
 * (cash, owned car, best and target lap times) lives in static fields packed into one record of
 * the "data" record store. Music is a MIDI Player that playerUpdate starts again whenever a song
 * ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements PlayerListener so playerUpdate can replay the current song when the player reports
 * the end of media.
 */
public final class RaceCanvas extends BaseCanvas
implements PlayerListener {

	/**
	 * Obtained in onShown and bound to the canvas Graphics only for the duration of each paint.
	 */
	private Graphics3D renderer;

	//variables for managing processed music
	private int musicIndex = 2; // currently played track
	/**
	 * Feeds randomInt for the damage swerve and randomFloat for respawn scatter.
	 */
	private Random random = new Random();

	private TrackGeometry	 track = new TrackGeometry();
	/**
	 * Start time of the splash screen and of the race countdown; updateGame measures elapsed time
	 * against it.
	 */
	private long		 stateTimer;
	private World		 world;
	private Camera		 camera;
	/**
	 * Scratch transform reused by buildScene to reset node transforms to identity.
	 */
	private Transform	 transform = new Transform();
	private int		 screenWidth;
	private int		 screenHeight;

	/**
	 * Index into viewports, 0 to 2, cycled by the view menu item; also picks the label "full",
	 * "med" or "tiny" through mainMenuLabels[11 + viewMode].
	 */
	private int		 viewMode = 0;
	/**
	 * Set by updateGame while the player car is inside a refuel or repair zone, and shown as a HUD
	 * message.
	 */
	private boolean	 refueling = false;
	private boolean	 repairing = false;
	/**
	 * Slot 0 is always the player and slots 1 to 3 hold opponents; only the first carCount slots
	 * are updated and collided.
	 */
	private Car		 cars[] = new Car[]{null,null,null,null}; // list of cars in the race
	private int		 carCount = 0;
	private int		 raceMode = 7; // current race mode
	/**
	 * Single-race skill 0 to 3; it picks opponent models difficulty*3 to difficulty*3+2 and the
	 * name shown from difficultyNames.
	 */
	private int		 difficulty = 0;
	/**
	 * Cleared on entering menus; setState(4) rebuilds the scene, refills fuel and damage and
	 * charges costs only while it is false.
	 */
	private boolean	 started = false;
	/**
	 * Current screen, -1 until onShown enters the splash screen (1); the case labels in
	 * keyPressed, updateGame and drawState name the states.
	 */
	private int		 state = -1;
	/**
	 * Help page 0 to 2, loaded as /i_<n>.png when state 27 is entered.
	 */
	private int		 imageIndex = 0;
	private Group		 trackGroup = new Group();
	/**
	 * Let buildScene reuse the idle or showroom scene instead of reloading models.
	 */
	private boolean	 idleSceneBuilt = false;
	private boolean	 showroomBuilt = false;
	/**
	 * Both start at 50 per race and are clamped to 0..50; damage counts down, so 0 means the car
	 * is broken, and either reaching 0 ends the race.
	 */
	private float	 fuel;
	private float	 damage;
	private Image	 faceImage;
	/**
	 * Tile sprite with 15x15 frames cut from the menu background; drawPanel and drawTiles choose
	 * frames by index.
	 */
	private Sprite	 tileSprite;
	/**
	 * Two 10x64 frames: frame 0 outlines the fuel bar and frame 1 the damage bar.
	 */
	private Sprite	 meterSprite;
	private Image	 backImage;
	private ToxicRacer	 midlet;

	// stateful objects - cars list & garage 
	private Group	 carGroups[] = new Group[]{null,null,null,null}; // 3D models of the cars
	private Group	 garageGroup = new Group();

	/**
	 * Three viewports as {x, y, width, height}; onShown replaces them with the full screen and
	 * centred rectangles of 10/11 and 10/13 of the screen.
	 */
	private int viewports[][] = new int [][]
	                                      {
	                                    		  new int[]{0,0,128,128},
	                                    		  new int[]{0,0,128,128},
	                                    		  new int[]{0,0,128,128}
	                                      };

	/**
	 * Milliseconds taken by the previous frame, measured in tick; it scales rotations, fuel use,
	 * damage and the physics step.
	 */
	public float	frameDelta = 0.5f;	 //frame time
	public long	lastFrameTime = System.currentTimeMillis();


	/**
	 * Index into resultTexts chosen when a race ends.
	 */
	private int  placeIndex;
	/**
	 * Lap count of the player at the previous checkFinish call, used to spot the frame on which it
	 * rises.
	 */
	private int  lastLap = 1;
	/**
	 * Start time of the current lap for the lap timer.
	 */
	private long raceStartTime;

	/**
	 * Duration of the last completed lap, compared with bestTimes in the time trial.
	 */
	private long bestTime;
	private long elapsedTime;
	private int  lastKey;
	private int  countdown = 0;  // countdown state - 1-3 - numbers, 4 - info 'get ready', 0 - go

	private int laps[] = new int[] { 0, 0, 0, 0 }; // each vehicle lap num
	private int progress[] = new int[] { 0, 0, 0, 0 }; // each vehicle progress

	private int centerX;
	private int centerY;

	/**
	 * Timestamps until which the "wrong way!" and "go!" messages stay on screen.
	 */
	private long wrongWayUntil = 0;
	private long goUntil;
	/**
	 * Sampled at the start of drawState; drives the text bounce and HUD blinking and is also read
	 * by updateGame for the damage swerve.
	 */
	private long now;
	/**
	 * Font sprite with 10x10 frames, one per character.
	 */
	private Sprite fontSprite;

	// menu rendering strings - to derrive menu static items from menu dynamic items (music:)
	private String raceMenuLabels[] = new String[]{
			"continue",
			"music:",
			"vibra:",
			"view:",
			"help",
			"end race",
			"on",
			"off",
			"low",
			"high",
			"full",
			"med",
			"tiny",
	};

	/**
	 * Indices 7 and 8 hold "on" and "off", so mainMenuLabels[8 - musicOn] reads "on" for flag 1
	 * and "off" for flag 0; indices 11 to 13 name the view modes.
	 */
	private String mainMenuLabels[] = new String[]{
			"play!",
			"music:",
			"vibra:",
			"view:",
			"help",
			"about",
			"quit",
			"on",
			"off",
			"low",
			"high",
			"full",
			"med",
			"tiny",
	};

	/**
	 * Seven career items, matching careerCursor 0 to 6.
	 */
	private String careerMenuLabels[] = new String[]{
			"status",
			"practice",
			"race!",
			"win a car!",
			"unlock track!",
			"help",
			"back",
	};
	/**
	 * Indexed by placeIndex: 0 last, 1 second, 2 third and 3 first in four-car races, 4 and 5 duel
	 * loss and win, 6 and 7 time-trial success and failure.
	 */
	private String resultTexts[] = new String[]{"looser!","second pos!","third pos!","winner!",
			"try better!", "you win!","unlocked!","try faster!"};

	/**
	 * Game mode menu items, matching subCursor 0 to 3.
	 */
	private String gameModeItems[] = new String[]{
			"single race",
			"career",
			"reset career",
			"back",
	};

	/**
	 * Names for difficulty 0 to 3.
	 */
	private String difficultyNames[] = new String[]{"easy","lazy","medium","crazy"};

	/**
	 * Flags, 0 or 1, persisted in bytes 0 and 1 of the record; musicOn also sets the volume to 40
	 * times its value.
	 */
	private static byte musicOn = 1;
	private static byte vibraOn = 1;

	/**
	 * Menu cursors; each wraps at both ends of its list in keyPressed.
	 */
	private byte optionsCursor = 0;

	private byte mainCursor = 0;

	private byte careerCursor = 0;
	private byte subCursor = 0;
	/**
	 * Car offered as the duel prize, kept between carIndex + 1 and 11 in state 20.
	 */
	private int  vehicleSelect = 0;


	/**
	 * Player position and the smoothed camera pose written on each racing frame.
	 */
	public float leadX, leadY, cameraX, cameraY, cameraYaw;
	/**
	 * Quad each car was found in on the last racing frame, -1 when off the track; updateCars
	 * pushes cars marked -1 back from the track edge.
	 */
	private int[] lastTrack = new int[]{0,0,0,0};
	private int[] lastCar = new int[]{-1,-1,-1,-1};

	/**
	 * When the result screen appeared; updateGame leaves it 3000 ms later.
	 */
	private long menuStartTime;

	// current image displayed
	private Image infoImage;

	//return state
	private int returnState;

	/**
	 * Keeps the midlet for Display lookups and for clearing its running flag on quit; all loading
	 * waits for onShown.
	 */
	public RaceCanvas(ToxicRacer midlet) {
		this.midlet = midlet;
	}

	/**
	 * Track 0 to 3, selecting marker and quad data in track, the scene model and the /t<n>.png
	 * preview.
	 */
	private int trackIndex = 0;
	private Image trackImage;
	/**
	 * Twelve car models, indexed like carNames and vehiclePrices.
	 */
	private String carFiles[] = new String[]{"c00.m3g","c01.m3g","c02.m3g","c03.m3g","c04.m3g","c05.m3g","c06.m3g","c07.m3g","c08.m3g","c09.m3g","c10.m3g","c04.m3g"};
	/**
	 * Scene models for the four tracks, followed at index 4 by the showroom.
	 */
	private String garageFiles[] = new String[]{"01.m3g","04.m3g","03.m3g","02.m3g","garage.m3g"};

	/**
	 * Career cash, packed into bytes 3 to 6 of the record and reset to 200 by a career reset.
	 */
	private static int cash = 200;
	/**
	 * Price of a time-trial attempt on each track, deducted when the race starts.
	 */
	private int trackCosts[] = new int[]{0, 200, 4000, 16000};

	/**
	 * A track is open when its best time is at least its target time; with these defaults indices
	 * 0 and 1 are open (61000 >= 60000) and 2 and 3 locked (90000 < 100000).
	 */
	private static long bestTimes[] = new long[]{61000L,61000L,90000L,90000L};
	private static long targetTimes[] = new long[]{60000L,60000L,100000L,100000L};



	/**
	 * Prize car prices, paid when a duel for that car starts.
	 */
	private int vehiclePrices[] = new int[]{0,100,200,400,800,1600,3200,6400,12800,25600,51200,99400};
	private String carNames[] = new String[]{
			"silly",
			"edie",
			"puff",
			"gonzo",
			"sparc",
			"terra",
			"scum",
			"fast",
			"blast",
			"speed",
			"enzo",
			"doom"
	};
	/**
	 * Full prize per track for first place; second and third get a half and a quarter.
	 */
	private int prizes[] = new int[]{100,800,6400,25600};
	/**
	 * Player's car model 0 to 11, persisted in byte 2 of the record.
	 */
	private static int carIndex = 0;



	/**
	 * On first show it loads the saved record or writes a fresh one, derives screen metrics and
	 * viewports, loads sprite images and enters the splash screen; on resume it replays the
	 * current song and zeroes frameDelta so the first frame after the pause does not advance the
	 * game by the time spent away.
	 */
	public final void onShown(boolean resumed) {

		if (!resumed) {
			carIndex = 0;
			renderer = Graphics3D.getInstance();
			try {

				try {
					// load gameMode data
					if(isRecordStoreEmpty())saveRecord(3); else restoreRecord(loadRecord());

					// load metrics
					screenWidth = this.getWidth();
					centerX = screenWidth / 2;
					screenHeight = this.getHeight();
					centerY = screenHeight / 2;
					
					viewports[0][2] = screenWidth;
					viewports[0][3] = screenHeight;

					// Viewport 1 is 10/11 of each side, centred: a 176-pixel wide screen gives a
					// width of 160 and an 8-pixel margin.
					viewports[1][2] = screenWidth * 10 / 11;
					viewports[1][3] = screenHeight * 10 / 11;

					// Viewport 2 is 10/13: a 176-pixel wide screen gives a width of 135 and an
					// offset of 20.
					viewports[2][2] = screenWidth * 10 / 13;
					viewports[2][3] = screenHeight * 10 / 13;

					viewports[0][0] = 0;
					viewports[0][1] = 0;

					viewports[1][0] = (screenWidth - screenWidth * 10 / 11) / 2;
					viewports[1][1] = (screenHeight - screenHeight * 10 / 11) / 2;

					viewports[2][0] = (screenWidth - screenWidth * 10 / 13) / 2;
					viewports[2][1] = (screenHeight - screenHeight * 10 / 13) / 2;

					// load images
					backImage = Image.createImage("/menuback.png");
					faceImage = Image.createImage("/face.png");
					// Menu tiles and the font use fixed frame sizes, which drawPanel, drawTiles
					// and drawText depend on (15 and 7 pixel steps).
					tileSprite = new Sprite(backImage, 15, 15);
					meterSprite = new Sprite(Image.createImage("/meter.png"), 10, 64);
					fontSprite = new Sprite(Image.createImage("/f.png"), 10, 10);
					fontSprite.setRefPixelPosition(10, 10);
					// The splash lasts 5 seconds in updateGame before the music prompt (28).
					setState(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			
			// Replays the song that pauseGame released.
			playMusic(currentSong);
			frameDelta = 0.0f;
			lastFrameTime = System.currentTimeMillis();
		}
	}


	/**
	 * Rebuilds the M3G world for raceMode: drops the old scene, creates a world whose camera hangs
	 * under trackGroup, places cars at track markers, loads their models and the track or showroom
	 * scene, then sets the background. The idle and showroom scenes are reused while their flags
	 * stay set; every other call reloads everything and clears laps and progress for all four
	 * slots.
	 */
	private void buildScene() {
		try {
			// Re-entering idle mode keeps the existing idle scene; any other mode clears the flag
			// so the next idle entry reloads.
			if(idleSceneBuilt && raceMode == 7){
				return;
			}
			else {
				idleSceneBuilt = false; 
			}

			// The showroom scene is reused only while showroomBuilt is still set from the last
			// showroom build.
			if(showroomBuilt && raceMode == 0){
				return;
			}
			else{
				showroomBuilt = false;
			}

			// Every reference is dropped before the collection calls so the old models can be
			// freed before new ones are loaded.
			for(int carI = 0;carI < 4; carI++){
				carGroups[carI] = null;
			}
			camera = null;
			trackGroup = null;
			world = null;
			System.gc();
			System.gc();
			System.gc();
			System.gc();
			System.gc();

			// free singleton resources
			if (state == 12) {
				return;
			}

			// create container for scene
			world = new World();
			trackGroup = new Group();

			// The camera is a child of trackGroup, so moving and rotating trackGroup in updateGame
			// moves the view.
			camera = new Camera();
			transform.setIdentity();
			trackGroup.setTransform(transform);
			transform.setIdentity();
			camera.setTransform(transform);

			// setup camera projection
			camera.setPerspective(70.0f, 1, 20F, 350f);
			trackGroup.addChild(camera);
			camera.setOrientation(50f,1.0f, 0, 0.0f);
			camera.setTranslation(0,0, 0.0f);
			this.trackGroup.setTranslation(0,0,0.0f);
			this.trackGroup.setOrientation(0.0f, 0, 0, 0.0f);
			world.addChild(trackGroup);
			world.setActiveCamera(camera);

			// All four slots are cleared because checkFinish and the position display read slots 1
			// to 3 even when fewer cars race.
			for(int i=0;i<4;i++){
				cars[i] = null;
				laps[i] = 0;
				progress[i]=0;
			}

			switch (raceMode){
			case 0: // showroom
				showroomBuilt = true;
				releaseMusic();
				playMusic(1);
				carCount = 1;
				// The showroom shows the player's car, scaled up, inside scene 4.
				loadCar(0,carIndex);
				loadGarage(4);
				camera.postRotate(20f, 1.0f, 0.0f, 0.0f);
				camera.setTranslation(0, -30.0f, 35.0f);
				trackGroup.postRotate(130f, 0f, 0f,1f);
				carGroups[0].scale(2, 2, 2);
				break;
			case 1: // practice
				releaseMusic();
				nextTrack();
				carCount = 1;
				// A lone car starts at marker 0; in four-car races the player takes marker 3 and
				// opponents markers 1, 2 and 0.
				cars[0] = new Car(
						track.markerPositions[trackIndex][0][0],
						track.markerPositions[trackIndex][0][1],
						track.markerPositions[trackIndex][0][2],track.getQuadCount(trackIndex),carIndex+3,true);
				loadCar(0,carIndex);
				loadGarage(trackIndex);
				break;
			case 2: // career race
				releaseMusic();
				nextTrack();
				carCount = 4;
				cars[0] = new Car(
						track.markerPositions[trackIndex][3][0],
						track.markerPositions[trackIndex][3][1],
						track.markerPositions[trackIndex][3][2],track.getQuadCount(trackIndex),carIndex+3,true);
				cars[1] = new Car(
						track.markerPositions[trackIndex][1][0],
						track.markerPositions[trackIndex][1][1],
						track.markerPositions[trackIndex][1][2],track.getQuadCount(trackIndex),trackIndex*3,false);
				cars[2] = new Car(
						track.markerPositions[trackIndex][2][0],
						track.markerPositions[trackIndex][2][1],
						track.markerPositions[trackIndex][2][2],track.getQuadCount(trackIndex),trackIndex*3+1,false);
				cars[3] = new Car(
						track.markerPositions[trackIndex][0][0],
						track.markerPositions[trackIndex][0][1],
						track.markerPositions[trackIndex][0][2],track.getQuadCount(trackIndex),trackIndex*3+2,false);
				loadCar(0,carIndex);
				// Career opponents come in sets of three per track: track 2 loads models 6, 7 and
				// 8.
				loadCar(1,trackIndex*3);
				loadCar(2,trackIndex*3+1);
				loadCar(3,trackIndex*3+2);
				loadGarage(trackIndex);

				break;
			case 4: // unlock track - time trial
				releaseMusic();
				nextTrack();
				carCount = 1;
				cars[0] = new Car(
						track.markerPositions[trackIndex][0][0],
						track.markerPositions[trackIndex][0][1],
						track.markerPositions[trackIndex][0][2],track.getQuadCount(trackIndex),carIndex+3,true);
				loadCar(0,carIndex);
				loadGarage(trackIndex);
				break;
			case 5: // win a car - duel
				releaseMusic();
				nextTrack();
				carCount = 2;
				cars[0] = new Car(
						track.markerPositions[trackIndex][3][0],
						track.markerPositions[trackIndex][3][1],
						track.markerPositions[trackIndex][3][2],track.getQuadCount(trackIndex),carIndex+3,true);
				// The duel opponent drives the prize car.
				cars[1] = new Car(
						track.markerPositions[trackIndex][0][0],
						track.markerPositions[trackIndex][0][1],
						track.markerPositions[trackIndex][0][2],track.getQuadCount(trackIndex),vehicleSelect,false);
				loadCar(0,carIndex);
				loadCar(1,vehicleSelect);
				loadGarage(trackIndex);
				break;
			case 6: // single race
				releaseMusic();
				nextTrack();
				carCount = 4;
				cars[0] = new Car(
						track.markerPositions[trackIndex][3][0],
						track.markerPositions[trackIndex][3][1],
						track.markerPositions[trackIndex][3][2],track.getQuadCount(trackIndex),carIndex+3,true);
				// Single-race opponents follow the skill: difficulty 1 loads models 3, 4 and 5.
				cars[1] = new Car(
						track.markerPositions[trackIndex][1][0],
						track.markerPositions[trackIndex][1][1],
						track.markerPositions[trackIndex][1][2],track.getQuadCount(trackIndex),difficulty*3+0,false);
				cars[2] = new Car(
						track.markerPositions[trackIndex][2][0],
						track.markerPositions[trackIndex][2][1],
						track.markerPositions[trackIndex][2][2],track.getQuadCount(trackIndex),difficulty*3+1,false);
				cars[3] = new Car(
						track.markerPositions[trackIndex][0][0],
						track.markerPositions[trackIndex][0][1],
						track.markerPositions[trackIndex][0][2],track.getQuadCount(trackIndex),difficulty*3+2,false);
				loadCar(0,carIndex);
				loadCar(1,difficulty*3);
				loadCar(2,difficulty*3+1);
				loadCar(3,difficulty*3+2);
				loadGarage(trackIndex);

				break;
			case 7: // idle menu background
				releaseMusic();
				playMusic(1);
				idleSceneBuilt = true;
				carCount = 0;
				// Each idle rebuild advances to the next track scene, wrapping from 3 to 0.
				trackIndex = (trackIndex+1)%4;
				loadGarage(trackIndex);
				// The track group carrying the camera is placed at the track's start position at z
				// 100.
				trackGroup.setTranslation(track.startPositions[trackIndex][0],track.startPositions[trackIndex][1], 100.0f);
				break;
			}

			applyBackground();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks 0 and 2 share one colour and tracks 1 and 3 the other; the world must already exist,
	 * so buildScene calls this last.
	 */
	private void applyBackground() {
		Background background = new Background();
		switch(this.trackIndex){
		case 0:
		case 2:
			background.setColor(0x18AA00);
			break;
		case 1:
		case 3:
			background.setColor(0xC62800);
			break;
		}
		world.setBackground(background);
	}

	/**
	 * Runs only while this canvas is on screen; serviceRepaints makes the paint finish before
	 * frameDelta is measured, so each update uses the duration of the frame before it.
	 */
	public final void tick() {
		Display display = Display.getDisplay(midlet);
		if (display.getCurrent() == this) {
			updateGame();
			repaint();
			serviceRepaints();
			frameDelta = System.currentTimeMillis() - lastFrameTime;
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * While racing, releasing down clears the brake and releasing left or right stops that
	 * steering.
	 */
	public final void keyReleased (int keyCode) {
		// disable car steering after release keys

		this.getGameAction(keyCode);
		// The release handling uses the action of the key just released, so a key pressed in
		// between does not leave the released one held.
		lastKey = keyToAction(keyCode);
		switch(state){
		case 2:
			if (lastKey == 1) {
				this.cars[0].brake = false;
			} else if (lastKey == 2) {
				this.cars[0].steerLeft(false);
			} else if (lastKey == 3) {
				cars[0].steerRight(false);
			}
			break;
		}
	}

	/**
	 * Map key code to action: 0 - up, 1 - down, 2 - left, 3 - right, 4 - fire
	 */
	private int keyToAction(int keyCode) {
		// Negative device codes and the keypad keys 2, 4, 5, 6 and 8 map to actions; anything else
		// returns 100, which no handler tests, so the key only gives the click vibration.
		switch (keyCode) {
		case -7:
		case -5:
		case KEY_NUM5:
			return 4;
		case -6:
		case -3:
		case KEY_NUM4:
			return 2;
		case -4:
		case KEY_NUM6:
			return 3;
		case -2:
		case KEY_NUM8:
			return 1;
		case -1:
		case KEY_NUM2:
			return 0;
		default:
			return 100;
		}

	}

	/**
	 * Handles one key for the current state: menus move their cursor with wraparound on up and
	 * down, fire activates the item and left usually goes back; in racing it sets the player's
	 * controls. Outside racing each press vibrates for 100 ms when vibration is on.
	 */
	public final void keyPressed(int keyCode) {
		lastKey = keyToAction(keyCode);
		switch(state){
		case 0: // main menu
			// down
			if(lastKey == 1){
				// Seven main items, 0 to 6, wrapping at both ends.
				if(mainCursor < 6) mainCursor ++; else mainCursor = 0;
			}
			// up
			if(lastKey == 0){
				if(mainCursor > 0) mainCursor --; else mainCursor = 6;
			}
			if(lastKey == 4){
				switch(mainCursor){
				case 0:
					setState(16);
					break;
				case 1:
					releaseMusic();
					// From 0 music goes to 1 and the menu song (1) starts; from 1 it goes to 0
					// after releaseMusic has stopped the player.
					if(musicOn < 1){
						musicOn++;
						playMusic(1);
					}
					else musicOn = 0;
					break;
				case 2:
					if(vibraOn == 1)
						vibraOn=0;
					else
						vibraOn=1;
					break;
				case 3:
					// Cycles the viewport: full, medium, tiny.
					viewMode = (viewMode+1) % 3;
					break;
				case 4:
					imageIndex = 0;
					setState(27);
					break;
				case 5:
					setState(22);
					break;
				case 6:
					setState(12);
					break;
				}
			}
			break;
		case 2: // racing
			// When fuel and damage both remain, the break at the end of this block leaves the
			// state switch; otherwise the steps after it clear throttle and steering.
			if(fuel>0 && damage > 0){
			switch(lastKey){
			case 0:
				cars[0].accelerate=true;
				cars[0].brake=false;
				break;
			case 1:
				cars[0].accelerate=false;
				cars[0].brake=true;
				break;
			case 2:
				// Player steering limit is π × 0.2, about 0.63.
				cars[0].steerLimit=(float) (Math.PI*Math.abs(0.2f));
				cars[0].steerLeft(true);
				cars[0].steerRight(false);
				break;
			case 3:
				cars[0].steerLimit=(float) (Math.PI*Math.abs(0.2f));
				cars[0].steerRight(true);
				cars[0].steerLeft(false);
				break;
			case 4:
				// Fire pauses the race.
				this.setState(11);
				break;
			}
			break;
			}
			cars[0].accelerate = false;
			cars[0].accelerate = false;
			cars[0].steerRight(false);
			cars[0].steerLeft(false);
			break;
		case 7: // career menu
			// down
			if(lastKey == 1){
				if(careerCursor < 6) careerCursor ++; else careerCursor = 0;
			}
			// up
			if(lastKey == 0){
				if(careerCursor > 0) careerCursor --; else careerCursor = 6;
			}
			if(lastKey == 4){
				switch(careerCursor){
				case 0:
					this.setState(15);
					break;
				case 1:
					this.raceMode = 1;
					setState(13);
					break;
				case 2:
					this.raceMode = 2;
					setState(13);
					break;
				case 3:
					// When the car owned is already the last one, 11, the status screen is entered
					// and then the winner info, so dismissing the info returns to status through
					// returnState.
					if(carIndex < 11){
						this.raceMode = 5;
						setState(20);
						break;
					}
					setState(15);
					setState(23);
					break;
				case 4:
					this.raceMode = 4;
					setState(13);
					break;
				case 5:
					this.imageIndex = 0;
					setState(27);
					break;
				case 6:
					this.raceMode = 7;
					setState(16);
					break;
				}
			}
			// Left goes back to the game mode menu.
			if(lastKey == 2){
				this.setState(16);
			}
			break;
		case 8: // vehicle selection
			// down
			if(lastKey == 1){
				// Twelve cars, 0 to 11, wrapping at both ends.
				if(carIndex < 11) carIndex ++; else carIndex = 0;
			}
			// up
			if(lastKey == 0){
				if(carIndex > 0) carIndex --; else carIndex = 11;
			}
			if(lastKey == 4){
				setState(19);
			}
			if(lastKey == 2){
				this.setState(16);
			}
			break;
		case 11: // pause menu
			if(lastKey == 1){
				// Six pause items, 0 to 5.
				if(optionsCursor < 5) optionsCursor ++; else optionsCursor = 0;
			}
			if(lastKey == 0){
				if(optionsCursor > 0) optionsCursor --; else optionsCursor = 5;
			}

			if(lastKey == 4){
				switch(optionsCursor){
				case 0:
					this.setState(2);
					break;
				case 1:
					releaseMusic();
					// Turning music on again in a race replays the race song if one was chosen,
					// otherwise it picks the next race song.
					if(musicOn < 1){
						musicOn++;
						if(currentSong > 1)
							playMusic(currentSong);
						else nextTrack();
					}
					else musicOn = 0;
					break;
				case 2:
					if(vibraOn == 1)
						vibraOn=0;
					else
						vibraOn=1;
					break;
				case 3:
					viewMode = (viewMode+1) % 3;
					break;
				case 4:
					// Help opened from the pause menu starts on page 1.
					imageIndex = 1;
					this.setState(27);
					break;
				case 5:
					// Ending a race early counts as a loss: last place in four-car races, a failed
					// time trial or a lost duel; practice goes straight to career status.
					switch(raceMode){
					case 2:
					case 6:
						placeIndex = 0;
						this.setState(5);
						break;
					case 4:
						placeIndex = 7;
						this.setState(5);
						break;
					case 5:
						placeIndex = 4;
						this.setState(5);
						break;
					default:
						setState(7);
						setState(15);
						break;
					}
					break;
				}
			}
			break;
		case 13: // track selection
			// Left goes back to skill selection for a single race, otherwise to the career menu.
			if(lastKey == 2){
				if(this.raceMode == 6)
					this.setState(19);
				else
					this.setState(7);
			}
			if(lastKey == 0){
				// Re-entering state 13 reloads the preview for the new track.
				if(trackIndex < 3) trackIndex ++; else trackIndex = 0;
				this.setState(13);
			}
			else if(lastKey == 1){
				if(trackIndex > 0) trackIndex --; else trackIndex = 3;
				this.setState(13);
			}

			if(lastKey == 4){
				// Practice, career race and duel need an open track, the time trial needs the cash
				// for the attempt, and a single race has no condition.
				switch(this.raceMode){
				case 1:
				case 2:
				case 5:
					if(bestTimes[trackIndex] >= targetTimes[trackIndex])
						this.setState(4);
					break;
				case 4:
					if(cash >= this.trackCosts[trackIndex])
						this.setState(4);
					break;
				case 6:
					setState(4);
					break;
				}
			}
			break;
		case 15: // career status
			if(lastKey == 4){
				this.setState(7);
			}
			break;
		case 16: // game mode menu
			// down
			if(lastKey == 1){
				// Four game mode items, 0 to 3.
				if(subCursor < 3) subCursor ++; else subCursor = 0;
			}
			// up
			if(lastKey == 0){
				if(subCursor > 0) subCursor --; else subCursor = 3;
			}

			if(lastKey == 2){
				this.setState(0);
			}
			if(lastKey == 4){
				switch(subCursor){
				case 0:
					this.setState(8);
					break;
				case 1:
					this.setState(7);
					break;
				case 2:
					this.setState(17);
					break;
				case 3:
					this.setState(0);
					break;
				}
			}
			break;
		case 17: // reset confirmation
			if(lastKey == 4){
				//reset status
				this.setState(18);
			}

			if(lastKey == 2){
				this.setState(16);
			}
			break;
		case 18:
			if(lastKey == 4){
				this.setState(16);
			}
			break;
		case 19: // skill selection
			if(lastKey == 0){
				// Skill wraps between 0 and 3.
				if(difficulty < 3) difficulty ++; else difficulty = 0;
			}
			if(lastKey == 1){
				if(difficulty > 0) difficulty --; else difficulty = 3;
			}
			if(lastKey == 4){
				this.raceMode = 6;
				setState(13);
			}
			if(lastKey == 2){
				setState(8);
			}
			break;
		case 20: // vehicle to win
			if(lastKey == 1){
				// The prize list wraps within carIndex + 1 to 11; with carIndex 3 it runs 4
				// through 11.
				if(vehicleSelect < 11) vehicleSelect ++; else vehicleSelect = carIndex + 1;
			}
			if(lastKey == 0){
				if(vehicleSelect > carIndex + 1) vehicleSelect --; else vehicleSelect = 11;
			}
			// Fire proceeds only when the prize car's price, charged at race start, is affordable.
			if(lastKey == 4 && this.vehiclePrices[vehicleSelect] <= cash){
				this.setState(13);
			}
			if(lastKey == 2){
				this.setState(7);
			}
			break;
		case 22:
		case 23:
			if(lastKey == 4){
				// About and winner screens return to whatever screen opened them.
				this.setState(returnState);
			}
			break;
		case 27: // help pages
			if(lastKey == 1){
				// Three help pages; re-entering 27 loads the new page and keeps returnState, since
				// leaving 27 does not overwrite it.
				if(imageIndex < 2) imageIndex ++; else imageIndex = 0;
				this.setState(27);
			}

			if(lastKey == 0){
				if(imageIndex > 0) imageIndex --; else imageIndex = 2;
				this.setState(27);
			}
			// back
			if(lastKey == 4){
				this.setState(returnState);
			}

			break;
		case 28: // music prompt
			if(lastKey == 1){
				if(subCursor < 1) subCursor ++; else subCursor = 0;
			}
			if(lastKey == 0){
				if(subCursor > 0) subCursor --; else subCursor = 1;
			}
			if(lastKey == 4){
				// Cursor 0 ("yes") turns music on and 1 ("no") turns it off, then the main menu
				// appears.
				if(subCursor == 0)musicOn = 1; else musicOn = 0;
				this.setState(0);
			}
			break;
		}
		// Key click feedback for menus only.
		if(state != 2 && vibraOn == 1){
			vibrate(100);
		}
	}

	/*
	 * method called to paint the content
	 */
	public final void paint(Graphics g) {
		// clear screen
		g.setColor(0x805050);
		// With a reduced viewport the border around it is filled first; viewport 0 spans the whole
		// screen.
		if(viewMode>0){
			g.fillRect(0,0,screenWidth,screenHeight);
		}

		if(world != null){
			// render into graphics
			// set target front
			g.setClip(viewports[viewMode][0], viewports[viewMode][1], viewports[viewMode][2], viewports[viewMode][3]);
			// releaseTarget sits in finally so the Graphics is released even if rendering throws.
			renderer.bindTarget(g);
			try {
				if (world != null) {
					renderer.render(world);
				}
			} finally {
				// unbind graphics from renderer
				renderer.releaseTarget();
			}
		}
		else{
			// Before the first scene exists, as on the splash screen, or after quitting has
			// dropped it, the screen is only filled.
			g.fillRect(0,0,screenWidth,screenHeight);
		}

		// Full-screen clip again for the 2D overlay.
		g.setClip(0,0,screenWidth,screenHeight);
		drawState(g);
	}

	/**
	 * Decides outcomes from lap counts on each racing frame; a car has finished when its lap count
	 * reaches 4. Four-car races and duels settle places and prizes and return, while practice and
	 * the time trial go on to the lap timer at the end, which stores each completed lap's duration
	 * in bestTime.
	 */
	private void checkFinish() {
		if (state != 2 && state != 6) {
			return;
		}
		// count opponents that already finished
		int won =0;
		// Opponents in slots 1 to 3 that have finished; unused slots stay at lap 0 after
		// buildScene.
		for (int j = 1; j < 4; j++) {
			if (this.laps[j] >= 4) { won++; }
		}
		boolean player_won = this.laps[0] >= 4;
		switch (raceMode) {
		case 1:
			break;
		case 2:
		case 6:
			// The player's place is the number of opponents already home plus one, settled on the
			// frame the player finishes: a track prize of 800 pays 800, 400 or 200. Once all three
			// opponents are home the player has lost.
			switch (won) {
			case 0:
				if (player_won) {
					placeIndex = 3; cash += prizes[trackIndex];
					setState(5);
				}
				break;
			case 1:  // 2.nd of 4
				if (player_won) {
					placeIndex = 1; cash += (prizes[trackIndex]/ 2);
					setState(5);
				}
				break;
			case 2:  // 3.rd of 4
				if (player_won) {
					placeIndex = 2; cash += (prizes[trackIndex]/ 4);
					setState(5);
				}
				break;
			case 3:
				placeIndex = 0; // LOOSER!
				setState(5);
				break;
			}
			return;
		case 4:
			// In the time trial a finished run that is slower than the stored best time fails with
			// placeIndex 7, once the lap timing below has recorded the last lap.
			if (player_won && lastLap >= 4 && bestTime > bestTimes[trackIndex]) {
				placeIndex = 7;
				setState(5);
			}
			// A completed lap no slower than the stored best sets both best and target to it,
			// which leaves the track open because best then equals target.
			if (bestTime <= bestTimes[trackIndex] && this.laps[0] > 1) {
				targetTimes[trackIndex] = bestTime;
				bestTimes[trackIndex] = bestTime;
				placeIndex = 6;
				setState(5);
			}
			break;
		case 5:
			switch (won) {
			case 0: // player is only opponent
				if (player_won) {
					placeIndex = 5;
					// Winning the duel hands over the prize car.
					carIndex=this.vehicleSelect;
					setState(5);
				}
				break;
			case 1:
				placeIndex = 4; setState(5); // LOOSER!
				break;
			}
			return;
		default:
			return;
		}
		// lap timing
		int lapNum;
		// On the frame the player's lap count rises, entering lap 1 sets a placeholder of 999999,
		// later rises store the finished lap's time, and the lap clock restarts. Example: a lap of
		// 58000 ms on track 0 beats 61000 and becomes the new best.
		if((lapNum = this.laps[0])>lastLap){
			if(lapNum == 1)
				bestTime = 999999L;
			if(lapNum >1){
				bestTime = this.elapsedTime;
			}
			raceStartTime=System.currentTimeMillis();
		}
		this.lastLap = lapNum;
		this.elapsedTime = System.currentTimeMillis() - raceStartTime;
	}
	/**
	 * Set countdown stage
	 * @param stage
	 */
	private void setCountdown(int stage) {
		// Acts only on a change of stage, so entering stage 0 sets the "go!" deadline once, 1000
		// ms ahead.
		if (stage != this.countdown) {
			switch (stage) {
			case 0: this.goUntil = System.currentTimeMillis() + 1000; break;
			}
			this.countdown = stage;
		}
	}

	/**
	 * Draw char on position
	 * @param g
	 * @param c
	 * @param x
	 * @param y
	 */
	private void drawChar(Graphics g, char c, int x, int y) {
		// A space draws nothing but still takes its 7-pixel slot in drawText; any character
		// without its own frame uses frame 40.
		if (c == ' ') return;
		if (c >= 'a' && c <= 'z') {
			this.fontSprite.setFrame(c - 'a');
		}
		else if (c >= '0' && c <= '9') {
			this.fontSprite.setFrame(26 + (c - '0'));
		}
		else if ( c == '!'){
			this.fontSprite.setFrame(38);
		}
		else if (c == '?') {
			this.fontSprite.setFrame(39);
		}
		else if (c == '/') {
			this.fontSprite.setFrame(37);
		}
		else if (c == ':') {
			this.fontSprite.setFrame(36);
		}
		else if (c == '<') {
			this.fontSprite.setFrame(41);
		}
		else if (c == '>') {
			this.fontSprite.setFrame(42);
		}
		else {
			this.fontSprite.setFrame(40);
		}
		this.fontSprite.setPosition(x, y);
		this.fontSprite.paint(g);
	}

	/**
	 * Draw text at position
	 * @param g	g
	 * @param t	text
	 * @param x		x
	 * @param y		y
	 * @param anim	false makes the text bounce vertically
	 * @param pos	position: 0 - centered, 3 - right aligned, otherwise left aligned
	 */
	private void drawText(Graphics g, String t, int x, int y, boolean anim, int pos) {
		int l = t.length(); // chars to draw
		int dx = 0; // left padding
		int FONT_SIZE = 7;
		// animation cycle to make vertical jelly move
		int an = (int)((now/100)%6);
		if (!anim) {
			// The offset repeats every 600 ms as 0, 1, 2, 0, -1, -2 pixels; menus pass false for
			// the selected item and the arrows, so those bounce.
			y += (an > 2 ? 3-an : an);
		}
		switch (pos) {
		case 0: {
			// Integer division rounds half the length toward zero: "play!" (5 characters) starts
			// 14 pixels left of x.
			dx = (-l/2 * FONT_SIZE);
		} break;
		case 3: {
			// Right-aligned text ends at x.
			dx = (-l*FONT_SIZE);
		}
		}
		for (int i = 0; i < l; i++) {
			// Characters sit 7 pixels apart on 10-pixel font frames, drawn 5 pixels above y.
			drawChar(g, t.charAt(i), x + i*FONT_SIZE + dx,y-5);
		}
	}

	/**
	 * Draw panel from parts with frame
	 * @param g
	 * @param x
	 * @param y
	 * @param cnt
	 * @param orientation : 0 - vertical, otherwise horizontal
	 * @param d - tile frame of the middle part
	 * @param pre - tile frame of the first part
	 * @param post - tile frame of the last part
	 */
	private void drawPanel(Graphics g,int x,int y,int cnt,int orientation,int d,int pre,int post) {
		// Draws cnt tiles of 15 pixels in a line, downward when orientation is 0 and rightward
		// otherwise: the middle cnt-2 tiles use frame d, then the first and last use pre and post.
		// With cnt 1 the post tile covers the pre tile at the same spot.
		int ww = 15; int i;
		this.tileSprite.setFrame(d);

		int e = 0;
		if (orientation == 0) {
			// e picks the axis: 1 steps along y, 0 along x.
			e = 1;
		}
		for (i = 1; i < cnt-1; i++) {
			this.tileSprite.setPosition(x + i*ww*(1-e),y + i*ww*(e));
			this.tileSprite.paint(g);
		}

		//box frame/exit
		this.tileSprite.setFrame(pre);
		this.tileSprite.setPosition(x, y);
		this.tileSprite.paint(g);

		this.tileSprite.setFrame(post);
		this.tileSprite.setPosition(x+(cnt-1)*ww*(1-e),y+(cnt-1)*ww*e);
		this.tileSprite.paint(g);

	}

	/**
	 * Draw tile box
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param d
	 */
	private void drawTiles(Graphics g,int x,int y,int w,int h,int d) {
		// Fills a w by h grid of 15-pixel tiles with one frame, from the top-left corner.
		this.tileSprite.setFrame(d);
		int ww = 15;
		int i, j;
		for (i = 0; i < w; i++) {
			for (j = 0; j < h; j++) {
				this.tileSprite.setPosition(x+i*ww,y+j*ww);
				this.tileSprite.paint(g);
			}
		}
	}

	/**
	 * Draw boxed frame
	 * @param g
	 * @param columns
	 * @param rows
	 * @param layout frame layout
	 */
	private void drawFrame(Graphics g,int columns,int rows,int layout) {
		// Each layout builds a panel from tiles; box layouts use columns-2 body columns and edges
		// rows+1 tiles tall.
		int x = 0,y = 0,ww = 15;
		switch (layout) {
		case 0: { // center
			// Layout 0 centres a box: body tiles, left and right edges, and top and bottom strips.
			x = this.centerX - (columns-3)*ww/2 -7; y = this.centerY - (rows-2)*ww/2 - ww;
			//box body
			drawTiles(g,x,y,columns-2, rows, 6);

			//side panels
			drawPanel(g,this.centerX - ((columns-1)*ww)/2 - 7,this.centerY-(rows-1)*ww/2-ww,rows+1,0,2,0,7);
			drawPanel(g,this.centerX + (columns-1)*ww/2 - 7,this.centerY-(rows-1)*ww/2 - ww,rows+1,0,9,1,8);

			drawPanel(g,this.centerX - (columns-3)*ww/2 - 7,this.centerY-(rows-1)*ww/2-ww,columns-2,1,3,3,3);
			drawPanel(g,this.centerX - (columns-3)*ww/2 - 7,this.centerY + (rows+1)*ww/2-ww,columns-2,1,10,10,10);
		} break;
		// right horiz
		case 1: {
			// Layout 1 is a two-row strip in the bottom-right corner.
			x = screenWidth - columns * ww ; y = screenHeight - ww;
			drawPanel(g,x,y,columns,1,6,2,6);
			drawPanel(g,x,y - ww,columns,1,3,0,3);
		} break;
			// center horiz
		case 2: {
			// Layout 2 is a two-row strip centred at the top.
			x = this.centerX - (columns*ww)/2 ; y = 0;
			drawPanel(g,x,y,columns,1,6,2,9);
			drawPanel(g,x, y + ww,columns,1,10,7,8);
		} break;
			// central panel tiles
		case 5: {
			// Layout 5 is a box in the top-left corner with its right edge and bottom strip.
			x = 0; y = 0;
			drawTiles(g,x,y,columns-2, rows, 6);
			drawPanel(g,x + (columns-2)*ww,y,rows+1,0,9,9,8);
			drawPanel(g,x, y + rows*ww,columns - 2,1,10,10,10);
		} break;

		// Layout 6 draws nothing.
		case 6: break;
			// left panel tiles horiz
		case 7: {
			// Layout 7 is a box against the right edge with its left edge and bottom strip.
			x = screenWidth - columns * ww ; y = 0;
			drawTiles(g,x,y,columns,rows, 6);
			drawPanel(g,x - ww,y,rows+1,0,2,2,7);
			drawPanel(g,x,y + rows*ww,columns,1,10,10,10);
		} break;
			// bottom horiz panel
		case 8: {
			// Layout 8 is a two-row strip centred at the bottom, behind the centred soft-key
			// label.
			x = this.centerX - (columns*ww)/2 ; y = screenHeight - ww;
			drawPanel(g,x,y, columns,1,6,2,9);
			drawPanel(g,x, y - ww, columns,1,3,0,1);
		} break;
			//bottom horiz tiles
		case 9: {
			// Layout 9 is a two-row strip at the bottom left, behind the "back" label.
			x = 0; y = screenHeight - ww;
			drawPanel(g,x,y,columns,1,6,6,9);
			drawPanel(g,x, y - ww,columns,1,3,3,1);
		} break;
		case 10: {
			// Layout 10 is layout 0 raised by one tile.
			x = this.centerX - (columns-3)*ww/2 - 7; y = this.centerY - ww -(rows-2)*ww/2 - ww;
			//box body
			drawTiles(g,x,y,columns-2, rows, 6);

			//side panels
			drawPanel(g,this.centerX - ((columns-1)*ww)/2 - 7,this.centerY - ww -(rows-1)*ww/2-ww,rows+1,0,2,0,7);
			drawPanel(g,this.centerX + (columns-1)*ww/2 - 7,this.centerY - ww-(rows-1)*ww/2 - ww,rows+1,0,9,1,8);

			drawPanel(g,this.centerX - (columns-3)*ww/2 - 7,this.centerY - ww-(rows-1)*ww/2-ww,columns-2,1,3,3,3);
			drawPanel(g,this.centerX - (columns-3)*ww/2 - 7,this.centerY - ww + (rows+1)*ww/2-ww,columns-2,1,10,10,10);
		} break;


		}

	}

	/**
	 * Draws a soft-key label or a centred notice over its own frame: 0 "ok" and 2 "go" at bottom
	 * centre, 1 "back" at bottom left, 3 "continue" at bottom right, 4 and 5 time-trial prompts, 6
	 * to 8 centred notices.
	 */
	private void drawTitle(Graphics g, int t) {
		switch (t) {
		case 0: {
			drawFrame(g,3,3,8);
			drawText(g,"ok",this.centerX,this.screenHeight-15,false,0);
		} break;
		case 1: {
			drawFrame(g,3,3,9);
			// pos 2 takes drawText's left-aligned default.
			drawText(g,"back",5,this.screenHeight-15,false,2);
		} break;
		case 2: {
			drawFrame(g,3,3,8);
			drawText(g,"go",this.centerX,this.screenHeight-15,false,0);
		} break;
		case 3: {
			drawFrame(g,5,3,1); // continue
			drawText(g,"continue",this.screenWidth-5,this.screenHeight-15,false,3);
		} break;
		case 4: {
			drawFrame(g,6,3,8);
			drawText(g,"unlock!",this.centerX,this.screenHeight-10,false,0);
		} break;
		case 5: {
			drawFrame(g,5,3,8);
			drawText(g,"beat time!",this.centerX,this.screenHeight-10,false,0);
		} break;
		case 6: {
			drawFrame(g,5,1,0); // locked
			drawText(g,"locked",this.centerX,this.centerY,true,0);
		} break;
		case 7: {
			drawFrame(g,9,1,0);
			drawText(g,"not enought cash!",this.centerX,this.centerY,true,0);
		} break;
		case 8: {
			drawFrame(g,9,1,0);
			drawText(g,"please wait ...",this.centerX,this.centerY,true,0);
		} break;

		}
	}

	/**
	 * Draw actual scene of game - init menu or actual racing
	 * @param g
	 */
	private void drawState(Graphics g) {
		// Refreshed once per paint for the text bounce and HUD blinking.
		this.now = System.currentTimeMillis();
		g.setColor(0xFFFFFF);
		switch (state) {
		case 0: // main menu
			drawTitle(g,0);
			drawFrame(g, 6, 6, 0); // menu box horizontal
			// Items 1 to 3 append their current setting to the label.
			for (int i = 0; i < 7; i++) {
				switch (i) {
				case 1: {
					drawText(g, mainMenuLabels[i] + this.mainMenuLabels[8-musicOn], this.centerX,
						centerY - 35 + i * 11, i!=this.mainCursor, 0);
				} break;
				case 2: {
					drawText(g, mainMenuLabels[i] + this.mainMenuLabels[8-vibraOn], this.centerX,
						centerY - 35 + i * 11, i!=this.mainCursor, 0);
				} break;
				case 3: {
					drawText(g, mainMenuLabels[i] + mainMenuLabels[11 + this.viewMode], this.centerX,
						this.centerY - 35 + i * 11, i!=this.mainCursor, 0);
				} break;
				default:
					drawText(g, mainMenuLabels[i], this.centerX, this.centerY - 35 + i * 11, i!=this.mainCursor, 0);
				break;
				}
			}
			drawText(g,"<", this.centerX, this.centerY - 45, false, 0);
			drawText(g,">", this.centerX, this.centerY + 45, false, 0);
			return;
		case 1: // splash
			g.drawImage(infoImage, this.centerX - infoImage.getWidth()/2, this.centerY - infoImage.getHeight()/2,0);
			System.out.println("splash");
			return;
		// Racing leaves the switch and draws the HUD below.
		case 2:
			break;
		case 4: // countdown
			// updateGame moves through stages 4, 2, 3 and 1 over time, so the screen shows "get
			// ready", then 3, 2, 1.
			switch (countdown) {
			case 1:
				drawText(g, "1", centerX, centerY, true, 0);
				break;
			case 2:
				drawText(g, "3", centerX, centerY, true, 0);
				break;
			case 3:
				drawText(g, "2", centerX, centerY, true, 0);
				break;
			case 4:
				drawText(g, "get", centerX, centerY - 10, true, 0);
				drawText(g, "ready!", centerX, centerY + 10, true, 0);
				break;
			}
			// The countdown also goes on to the HUD drawing below.
			break;
		case 5: // race result
			// Fuel and damage messages tell why the race ended when either ran out.
			if(fuel<=0)
				drawText(g,"out of fuel!",centerX,centerY-26,true,0);
			if(damage<=0)
				drawText(g,"vehicle broken!",centerX,centerY+8,true,0);
			// place
			drawText(g,resultTexts[this.placeIndex],centerX,centerY,true,0);
			if(placeIndex == 6)
				drawText(g,"new record!",centerX,centerY-13,true,0);
			if(placeIndex == 5)
				drawText(g,carNames[carIndex]+" is yours!",centerX,centerY+11,true,0);

			// The cash line appears outside single race only, with the amounts checkFinish pays
			// for each place.
			if(raceMode != 6 ){
				if (placeIndex== 3)
					drawText(g,"cash won:" + this.prizes[this.trackIndex]+"c",centerX,centerY+20,true,0);
				else if (placeIndex== 1)
					drawText(g,"cash won:" + (this.prizes[this.trackIndex]/2)+"c",centerX,centerY+20,true,0);
				else if (placeIndex== 2)
					drawText(g,"cash won:" + (this.prizes[this.trackIndex]/4)+"c",centerX,centerY+20,true,0);
			}
			return;
		case 7: // career menu
			drawTitle(g,0);
			drawTitle(g,1);
			drawFrame(g, 6, 6, 7); // menu box horizontal
			for (int i = 0; i < 7; i++) {
				drawText(g, careerMenuLabels[i], this.screenWidth - 4, 5 + i * 11, i!=careerCursor, 3);
			}
			drawText(g,"<", this.screenWidth - 90, 10, false, 0);
			drawText(g,">", this.screenWidth - 90, 80, false, 0);
			return;
		case 8: // vehicle selection
			drawTitle(g,1);  // goBack
			drawFrame(g,6,1,5); // top horizontal board frame
			drawText(g,"vehicle:",5,7,true,2);
			drawFrame(g,3,9,7);
			for (int i = 0; i < 12; i++) {
				drawText(g, carNames[i], this.screenWidth-5, 5 + i * 11, i!=carIndex, 3);
			}
			drawText(g,"<", this.screenWidth - 50, 20, false, 0);
			drawText(g,">", this.screenWidth - 50, 100, false, 0);
			drawTitle(g,0); // goContinue
			return;
		case 11: // pause menu
			drawTitle(g,0);
			drawFrame(g, 6, 5, 0); // menu box horizontal
			for (int i = 0; i < 6; i++) {
				switch (i) {
				case 1: {
					drawText(g, raceMenuLabels[i] + this.mainMenuLabels[8-musicOn], this.centerX,
						this.centerY - 27 + i * 11, i!=this.optionsCursor, 0);
				} break;
				case 2: {
					drawText(g, raceMenuLabels[i] + this.mainMenuLabels[8-vibraOn], this.centerX,
						this.centerY - 27 + i * 11, i!=this.optionsCursor, 0);
				} break;
				case 3: {
					drawText(g, mainMenuLabels[i] + this.mainMenuLabels[11 + this.viewMode], this.centerX,
						this.centerY - 27 + i * 11, i!=this.optionsCursor, 0);
				} break;
				default:
					drawText(g, raceMenuLabels[i], this.centerX, this.centerY - 27 + i * 11, i!=this.optionsCursor, 0);
				break;
				}
			}
			drawText(g,"<", this.centerX, this.centerY - 40, false, 0);
			drawText(g,">", this.centerX, this.centerY + 40, false, 0);
			return;
		case 13: // track selection
			g.drawImage(trackImage, this.centerX - trackImage.getWidth()/2, this.centerY - trackImage.getHeight()/2,0);
			// Track number near the preview's bottom-right corner.
			drawText(g,(""+(this.trackIndex+1)), this.centerX + trackImage.getWidth()/2 - 15, this.centerY - 15 + trackImage.getHeight()/2,true,0);
			drawText(g,"<", this.centerX, this.centerY - 40, false, 0);
			drawText(g,">", this.centerX, this.centerY + 40, false, 0);
			drawTitle(g,1);
			switch(raceMode){
			case 1:
			case 5:
				drawFrame(g,9,8,2);
				drawText(g,"select track",centerX,10,true,0);
				// A locked track shows "locked" in place of the go label.
				if(bestTimes[this.trackIndex] < targetTimes[this.trackIndex])
					drawTitle(g,6); 
				else drawTitle(g,2);
				break;
			case 2:
				drawFrame(g,9,8,2);
				drawText(g,"to win:"+this.prizes[this.trackIndex]+"c",centerX,10,true,0);
				if(bestTimes[this.trackIndex] < targetTimes[this.trackIndex])
					drawTitle(g,6); 
				else drawTitle(g,0);
				break;
			case 4:
				drawFrame(g,9,8,2);
				drawText(g,"cost:"+this.trackCosts[trackIndex]+"c", this.centerX,10,true,0);
				// Without the cash a notice appears; otherwise "unlock!" for a locked track or
				// "beat time!" for an open one.
				if(cash < this.trackCosts[this.trackIndex])
					drawTitle(g,7);
				else{
					if(bestTimes[this.trackIndex] < targetTimes[this.trackIndex])
						drawTitle(g,4); // unlocking
					else drawTitle(g,5);
				}
				break;
			case 6:
				drawFrame(g,9,8,2);
				drawText(g,"select track",centerX,10,true,0);
				drawTitle(g,2);
				break;
			}
			return;
		case 15: // career status
			drawFrame(g,9,6,0);
			drawFrame(g,9,1,5);
			drawText(g,"current status",5,5,true,2);
			drawText(g,"cash : " + cash + " c",this.centerX-58 + 5,this.centerY-45 + 7,true,2);
			// Rows 15 pixels apart around the centre, each telling whether the track is open.
			for(int i=0;i<4;i++)
				drawText(g,"track " +(i+1) + ": " + (bestTimes[i]<targetTimes[i] ? "locked" : "ok"),this.centerX-58 + 5,5+this.centerY-(2-i)*15 + 2,true,2);
			drawText(g,"car: " + this.carNames[carIndex],this.centerX-58 + 5,this.centerY + 30 + 7,true,2);
			drawTitle(g,0);
			return;
		case 16: // game mode menu
			drawTitle(g,1);
			drawTitle(g,0);
			drawFrame(g,9,4,0);
			for (int i = 0; i < 4; i++) {
				drawText(g, gameModeItems[i], this.centerX, this.centerY - 17 + i * 11, i!=subCursor, 0);
			}
			drawText(g,"<", this.centerX, this.centerY - 40, false, 0);
			drawText(g,">", this.centerX, this.centerY + 40, false, 0);
			return;
		case 17: // reset confirmation
			drawFrame(g,9,4,0);
			drawText(g,"this will reset",centerX,centerY-11,true,0);
			drawText(g,"career data",centerX,centerY,true,0);
			drawText(g,"continue?",centerX,centerY+11,true,0);
			drawTitle(g,1);
			drawTitle(g,3);
			return;
		case 18:
			drawFrame(g,9,3,0);
			drawText(g,"career reseted",centerX,centerY,true,0);
			drawTitle(g,0);
			return;
		case 19: // skill selection
			drawTitle(g,1);
			drawFrame(g,9,3,0);
			drawText(g,"select skill",centerX,centerY-10,true,0);
			drawText(g,difficultyNames[difficulty],centerX,centerY+8,true,0);
			drawText(g,"<", this.centerX, this.centerY - 40, false, 0);
			drawText(g,">", this.centerX, this.centerY + 40, false, 0);
			drawTitle(g,0);
			return;
		case 20: // vehicle to win
			drawTitle(g,1);
			drawFrame(g,5,2,5);
			drawFrame(g,4,9,7);
			drawText(g,"select",0,5,true,2);
			drawText(g,"vehicle:",0,20,true,2);
			for (int i = 0; i < 12; i++) {
				// Cars up to the one owned are marked "ok".
				drawText(g, (carIndex >= i ? "ok " : "   ") + carNames[i], this.screenWidth-5, 5 + i * 11, i!=vehicleSelect, 3);
			}
			// An unaffordable prize car shows the cash notice in place of its price.
			if(vehiclePrices[vehicleSelect] > cash){
				drawTitle(g,7);
			}
			else{
				drawFrame(g,4,2,0);
				drawText(g,"cost:",centerX-20,centerY-5,true,2);
				drawText(g,vehiclePrices[vehicleSelect]+"c",centerX+25,centerY+5,true,3);
				drawTitle(g,0);
			}
			drawText(g,"<", this.screenWidth - 64, 20, false, 0);
			drawText(g,">", this.screenWidth - 64, 100, false, 0);
			return;
		case 22:
		case 23:
		{
			drawFrame(g,10,8,10);
			// The face image is drawn one pixel inside the info image's top-left corner.
			g.drawImage(infoImage, this.centerX - infoImage.getWidth()/2, this.centerY - infoImage.getHeight()/2 -14,0);
			g.drawImage(faceImage, this.centerX - infoImage.getWidth()/2 + 1, this.centerY - infoImage.getHeight()/2 -14 + 1,0);
			drawTitle(g,0);
		} return;
		case 27: // help pages
			drawFrame(g,10,8,10);
			g.drawImage(infoImage, this.centerX - infoImage.getWidth()/2, this.centerY - infoImage.getHeight()/2 -14,0);
			g.drawImage(faceImage, this.centerX - infoImage.getWidth()/2 + 1, this.centerY - infoImage.getHeight()/2 -14 + 1,0);
			drawText(g,"<", this.centerX + 55, this.centerY - 50, false, 0);
			drawText(g,">", this.centerX + 55, this.centerY + 30, false, 0);
			drawTitle(g,0);
			return;
		case 28: // music prompt
			drawFrame(g,8,4,10);
			drawText(g,"enable music?",this.centerX,this.centerY-30,true,0);
			// The chosen answer bounces.
			drawText(g,"yes",this.centerX,this.centerY-10,subCursor!=0,0);
			drawText(g,"no",this.centerX,this.centerY+5,subCursor!=1,0);
			drawTitle(g,0);
			return;
		default:
			return;
		}

		// race HUD
		// warnings
		if(this.refueling)
			drawText(g, ".refueling.", centerX, centerY, true, 0);
		if(this.repairing)
			drawText(g, ".repairing.", centerX, centerY, true, 0);
		// left fuel warning
		if(this.fuel>0)
			if(this.fuel > 10 || (now>>9)%2 == 0){
				g.setColor(0xADEA07);
				// The bar grows upward from screenHeight - 18: 50 units of fuel give 50 pixels.
				g.fillRect(4, this.screenHeight-70 + 52 - (int)this.fuel, 4,(int)this.fuel);
				meterSprite.setPosition(1,this.screenHeight-70);
				meterSprite.setFrame(0);
				meterSprite.paint(g);
			}
			else
				drawText(g, "low fuel!", centerX, centerY - 8, true, 0);

		// right damage warning
		if(this.damage > 0)
			if(this.damage>10 || (now>>9)%2 == 1){
				g.setColor(0xAE0000);
				g.fillRect(this.screenWidth -8, this.screenHeight-70 + 52 - (int)this.damage, 4,(int)this.damage);
				meterSprite.setFrame(1);
				meterSprite.setPosition(this.screenWidth -11,this.screenHeight-70);
				meterSprite.paint(g);
			}
			else
				drawText(g, "heavy damage!", centerX, centerY + 8, true, 0);

		switch(raceMode){
		case 2:
		case 5:
		case 6: {
			// Each opponent whose laps*1000 + progress is at least the player's moves the player
			// back one place, so ties count against the player. Example: player 2040, opponents
			// 2055, 1980 and 2040 put the player 3rd.
			int playerValue = this.laps[0]*1000 + this.progress[0];
			int playerPos = 1;
			for(int i=1;i < 4;i++){
				if(this.laps[i]*1000 + this.progress[i] >= playerValue)
					playerPos++;
			}
			drawText(g, "lap", screenWidth-18, 6, true, 0);
			// The lap count is shown out of 3.
			drawText(g, Math.max(this.laps[0],0) + "/" + 3, screenWidth-18, 16, true, 0);
			drawText(g, "pos", 12, 6, true, 0);
			drawText(g, playerPos + "/" + carCount, 12, 16, true, 0);
			break;
		}
		case 4: {
			drawText(g, "lap", screenWidth-18, 6, true, 0);
			drawText(g, Math.max(this.laps[0],0) + "/" + 3, screenWidth-18, 16, true, 0);
			int bt = (int)(this.elapsedTime/1000L);
			// The fraction shown is hundredths of a second. Example: 61234 ms shows as 061:23.
			int bf = (int)(this.elapsedTime%1000L/10L);
			String bts="";
			String bfs="";
			// Seconds are zero-padded to three digits: 7 seconds reads 007.
			if (bt <10) bts="00";
			else if(bt < 100) bts="0";
			bts+=""+bt;
			if (bf<10) bfs="0";
			bfs += bf;
			if(this.laps[0]>0){
				drawText(g, "current:" + bts + ":" + bfs, centerX, screenHeight-22, true, 0);
			}

			// Same formatting for this track's stored best time.
			bt = (int)(bestTimes[this.trackIndex]/1000L);
			bf = (int)(bestTimes[this.trackIndex]%1000L/10L);
			bts="";
			bfs="";
			if (bt <10) bts="00";
			else if(bt < 100) bts="0";
			bts+=""+bt;
			if (bf<10) bfs="0";
			bfs += bf;
			drawText(g, "best   :" + bts + ":" + bfs , centerX, screenHeight-10, true, 0);

			break;
		}
		}

		// countdown
		if(now<goUntil){
			drawText(g, "go!", centerX, centerY, true, 0);
		}
		// Messages stay up until the deadlines set by setCountdown and updateGame.
		if(now<this.wrongWayUntil){
			drawText(g, "wrong way!", centerX, centerY, true, 0);
		}
	}

	/**
	 * Rotate the showroom car and reset camera yaw
	 */
	private void spinShowroomCar() {
		// Rotation in degrees follows frame time: a 40 ms frame turns the car 1 degree about z.
		carGroups[0].postRotate(frameDelta*0.025f, 0f, 0f, 1f);

		// cameraYaw becomes a ramp from 0 to 149 that steps every 128 ms.
		cameraYaw=((now>>7)%150l);
	}


	/*
	 * Update game state
	 */
	private void updateGame() {
		// The idle scene turns 1 degree per 40 ms of frame time, whatever the state.
		if (this.raceMode == 7) {
			this.trackGroup.postRotate(this.frameDelta/40.0f,0,0,1);
		}
		// Screens that only animate a model return early; racing (2), the countdown (4) and the
		// result screen (5) go on to the race simulation below, though progress, laps, AI and
		// crash handling run only in state 2.
		switch (state) {
		case 0:
			return;
		case 1: // splash
			// The splash lasts 5 seconds.
			if (System.currentTimeMillis() - stateTimer > 5000) {
				setState(28);
			}
			return;
		case 2:
			break;
		case 4: {
			// Under 2 s "get ready" shows, then 3, 2 and 1 for a second each, and after 5 s the
			// race starts with "go!".
			long elapsed = System.currentTimeMillis() - stateTimer;

			if (elapsed > 5000) {
				setCountdown(0);
				setState(2);
			}
			else if (elapsed > 4000) {
				setCountdown(1);
			}
			else if (elapsed > 3000) {
				setCountdown(3);
			}
			else if (elapsed > 2000) {
				setCountdown(2);
			}
			else {
				setCountdown(4);
			}
		} break;
		case 5:
			// leave the result screen after a while
			if (System.currentTimeMillis() - menuStartTime > 3000) {
				if (this.raceMode == 6)
					this.setState(16);
				else {
					setState(7);
					setState(15);
					if (placeIndex == 5 && carIndex == 11)
						setState(23);
				}
				return;
			}
			break;
		case 6:
			return;
		case 7:
		case 15:
		case 20:
			spinShowroomCar();
			return;
		case 27:
			// Help opened from the showroom (mode 0) keeps spinning the car; track selection spins
			// it too unless the idle scene is shown (mode 6 or 7), which rotates instead.
			if (this.raceMode != 0) {
				return;
			}
			// fall through
		case 13:
			if (this.raceMode != 6 && this.raceMode != 7) {
				spinShowroomCar();
				return;
			}
			this.trackGroup.postRotate(this.frameDelta/40.0f,0,0,1);
			return;
		default:
			return;
		}

		// Outcomes are checked before this frame's movement; a change to state 5 here still lets
		// the rest of the frame run.
		checkFinish();

		// Height jitter per car, nonzero only for cars off the track.
		float h[] = new float[]{ 0, 0, 0, 0 };

		for (int i = 0; i < carCount; i++) {
			CarBody body = cars[i].body;

			if(i == 0){
				leadX = body.x;
				leadY = body.y;
			}

			if (state == 2) {
				// Searches from the car's last progress quad; -1 means off the track, and progress
				// keeps its last value.
				int quad = this.track.findContainingQuad(this.progress[i], this.trackIndex, body.x, body.y);
				this.lastTrack[i] = quad;
				if (quad > -1) {
					this.progress[i] = quad; // update progress
				}

				this.laps[i] = cars[i].passCheckpoint(this.progress[i]); // update lap count
				// Finished cars are no longer steered or checked, except in practice where laps go
				// on.
				if (this.laps[i] < 4 || raceMode == 1) {
					// On track and not penalized restarts the car's off-track timer; otherwise the
					// car counts as lost.
					if (quad >= 0 && !cars[i].penalized){ // following path
						cars[i].resetTimer();
					}
					else {
						// lost
						h[i] = (float) Math.cos(body.x + body.y);
						if(i == 0){
							if(vibraOn == 1 )
								vibrate(100);
							// Off track the player loses frameDelta/80 damage per frame: 0.5 for a
							// 40 ms frame.
							this.damage -= (this.frameDelta/80.0f);
							if(damage < 0.0f)
								damage = 0.0f;
						}
						// A car off track too long respawns up to 40 units on each axis around the
						// average of its checkpoint quad's four corners; the player also loses 10
						// damage.
						if (cars[i].isTimedOut()) { // crashed
							this.lastCar[i] = -1;
							cars[i].spawn.stop();
							cars[i].spawn.x = this.track.averageCoordinate(this.trackIndex, cars[i].checkpoint, 0, 4) + 
									randomFloat(-40, 40);
							cars[i].spawn.y = this.track.averageCoordinate(this.trackIndex, cars[i].checkpoint, 1, 4) + 
									randomFloat(-40, 40);
							cars[i].reset();
							cars[i].accelerate = false;
							cars[i].steerRight(false);
							cars[i].steerLeft(false);
							if (i ==0) {					 
								damage -= 10;
								if(damage < 0.0f)
									damage = 0.0f;
							}
						}
					}

					// show car only while visible
					if (cars[i].visible) {
						this.carGroups[i].setRenderingEnable(true);
					}
					else {
						this.carGroups[i].setRenderingEnable(false);
					}

					// AI - steer toward the track two segments ahead
					if (i > 0) {
						int qc = this.track.getQuadCount(this.trackIndex);
						float tx = this.track.averageCoordinate(this.trackIndex, (cars[i].checkpoint+2)%qc, 0, 4);
						float ty = this.track.averageCoordinate(this.trackIndex, (cars[i].checkpoint+2)%qc, 1, 4);
						// Normalising the heading (sinAngle, cosAngle) makes k the sine of the
						// angle between heading and the direction to the target.
						float x = cars[i].sinAngle;
						float y = cars[i].cosAngle;
						float lx = (float)Math.sqrt(x*x + y*y);
						x /= lx;
						y /= lx;
						float dx = tx - body.x;
						float dy = ty - body.y;

						float dl = (float)Math.sqrt(dy*dy + dx*dx);
						float k = y*(dx/dl) - dy/dl*x;
						// Throttle when the target lies within about 30 degrees of the heading
						// (|k| < 0.5).
						if(abs(k)<0.5f)
							cars[i].accelerate=true;
						// Higher tiers may steer harder: the clamp is 0.5 + tier × 0.05, so tier 2
						// allows 0.6 and a steer limit of π × 0.12, about 0.38.
						if (k > 0.5f  + cars[i].tier*0.05f) k =  (0.5f + cars[i].tier*0.05f); 
						if (k < -0.5f  - cars[i].tier*0.05f) k = -0.5f - cars[i].tier*0.05f; 
						cars[i].steerLimit=(float) (Math.PI*Math.abs(k*0.2f));
						// Between -0.1 and 0.1 the previous steering is left as it was.
						if(k < -0.1f){
							cars[i].steerLeft(true);
							cars[i].steerRight(false);
						}
						else if(k> 0.1f){
							cars[i].steerLeft(false);
							cars[i].steerRight(true);
						}
					}
				}
			}

			// Opponents more than 300 units from the player (summed x and y distance) are hidden;
			// this runs after the visible check above, so distance decides.
			if(i > 0){
				if( abs(body.x - this.leadX) + abs(body.y - this.leadY) > 300.0f)
					this.carGroups[i].setRenderingEnable(false);
				else
					this.carGroups[i].setRenderingEnable(true);
			}

			// Converts the physics angle from radians to degrees with the sign flipped, minus 90.
			this.carGroups[i].setOrientation(
					(float)(body.angle*(-57.29577951308232)-90.0), 0, 0, 1);
			this.carGroups[i].setTranslation(body.x, body.y, 5.0f + h[i]);
			if(i == 0){
				// Running out of fuel or damage ends the race with the mode's losing result;
				// practice returns to career status and ends this frame.
				if(this.fuel == 0 || this.damage == 0){
					switch(this.raceMode){
					case 2:
					case 6:
						placeIndex = 0;
						this.setState(5);
						break;
					case 4:
						placeIndex = 7;
						this.setState(5);
						break;
					case 5:
						placeIndex = 4;
						this.setState(5);
						break;
					default:
						setState(7);
						setState(15);
						return;
					}
				}
				// heavy damage makes the car swerve
				if(damage < 10 && damage> 0 && (now / 500l)%2 == 0){
					// randomInt(10) ranges from -9 to 9, so a swerve starts on 2 of 19 values,
					// during every other 500 ms window.
					switch(randomInt(10)){
					case 1:
						cars[0].steerRight(true);
						cars[0].steerLeft(false);
						break;
					case 2:
						cars[0].steerRight(false);
						cars[0].steerLeft(true);
						break;
					}
				}

				this.repairing = false;
				this.refueling = false;
				if(track.isInsideRefuelZone(trackIndex, body.x, body.y)){
					this.refueling = true;
					// Zones restore 1/200 per millisecond up to 50: a 40 ms frame adds 0.2.
					fuel += this.frameDelta/200.0f;
					if(fuel > 50.0f)
						fuel = 50.0f;
				}
				if(track.isInsideRepairZone(trackIndex, body.x, body.y)){
					this.repairing = true;
					damage += this.frameDelta/200.0f;
					if(damage > 50.0f)
						damage = 50.0f;
				}
				if(cars[0].accelerate){
					// Throttle burns 1/2000 per millisecond, so a full tank of 50 lasts 100
					// seconds of throttle.
					this.fuel -= this.frameDelta/2000.0f;	
					if(fuel < 0.0f)
						fuel = 0.0f;
				}
				if(cars[i].wrongWay){
					this.wrongWayUntil = System.currentTimeMillis()+1000;
				}
				// Each frame the camera moves a third of the way toward a point 20 units back
				// along (sinAngle, cosAngle), shifted against the velocity by vx/64 and vy/64; yaw
				// eases the same way.
				cameraX = (cameraX*2.0f + body.x - body.vx/64.0f - cars[0].sinAngle*20.0f)/3.0f;
				cameraY = (cameraY*2.0f + body.y - body.vy/64.0f - cars[0].cosAngle*20.0f)/3.0f;
				cameraYaw = (cameraYaw*2.0f + (float)(body.angle*(-57.29577951308232)) )/3.0f;
				trackGroup.setOrientation(cameraYaw, 0,0,1);		

				// Height 60, shifted slightly by the off-track jitter.
				trackGroup.setTranslation(cameraX, cameraY, 60 - h[i]*0.1f);	
			}
		}

		// The physics step is frameDelta / 500: a 40 ms frame gives 0.08.
		updateCars(this.frameDelta/500.0f);
	}


	// switch between immersive and main states

	// free state - release & close resources which speed slow & consume large memory - 3D scene
	private void setState(int newState) {

		// Flipping help pages re-enters 27 from 27, so leaving 27 must not overwrite the screen
		// that opened help.
		if (state != 27) {
			returnState = state;
		}
		// Leaving the main or pause menu saves settings (record flags 1); leaving an image screen
		// drops its image.
		switch (state) {
		case 0:
			saveRecord(1);
			break;
		case 1:
		case 22:
		case 23:
			infoImage = null;
			break;
		case 11:
			saveRecord(1);
			break;
		case 27:
			infoImage = null;
			break;
		}

		// collect TRASH !
		System.gc();

		switch (newState) {
		// The scene is rebuilt for the current raceMode; an idle scene already built is reused.
		case 0: {
			state = 0;
			started = false;
			buildScene();
			return;
		}
		case 1: {
			state = 1;
			// Starts the 5 second splash timer.
			stateTimer = System.currentTimeMillis();
			try{
				this.infoImage = Image.createImage("/splash.png");
			}catch(Exception e){				
			}
			return;
		}
		case 2: {
			state = newState;
			return;
		}
		case 4: {
			// Career data is saved on entering the countdown unless this is a single race.
			if (raceMode != 6) {
				saveRecord(2);
			}
			// Only a fresh race sets up: bestTime starts 10 ms above the stored best, fuel and
			// damage refill to 50, and the time-trial fee or the duel prize price is charged.
			if (!started) {
				bestTime = bestTimes[trackIndex] + 10;
				// reinit racing results
				damage = fuel = 50;

				switch(raceMode){
				case 4:
					cash -= this.trackCosts[trackIndex];
					break;
				case 5:
					cash -= this.vehiclePrices[vehicleSelect];
					// Cash never goes below zero.
					if(cash < 0) cash = 0;
					break;
				}
				if(cash < 0)
					cash = 0;

				// init track geometry
				buildScene();
				// The countdown timer starts after the scene has loaded, so load time is not
				// counted.
				stateTimer = System.currentTimeMillis();
				started = true;
			}
			state = newState;
			return;
		}
		case 5: {
			// Repeated requests while already on the result screen are ignored, which keeps
			// menuStartTime.
			if (state == newState) {
				return;
			}
			if (raceMode != 6) {
				saveRecord(2);
			}
			// Controls are released so the cars coast while the results show.
			for(int i=0;i<carCount;i++){
				cars[i].accelerate = false;
				cars[i].steerRight(false);
				cars[i].steerLeft(false);				
			}
			this.menuStartTime = System.currentTimeMillis();
			state = newState;
			return;
		}
		case 6:
			return;
		case 7:
			// The career menu reloads career data from the record and rebuilds the showroom with
			// the player's car.
			this.cameraYaw = 0;
			restoreRecord(loadRecord());
			state = newState;
			this.raceMode = 0;
			this.started = false;
			buildScene();
			return;
		case 8:
			// Vehicle selection switches to idle mode and drops the track preview.
			this.raceMode = 7;
			this.trackImage = null;
			state = newState;
			return;
		case 9:
			return;
		case 10:
			return;
		case 11: {
			state = newState;
			return;
		}
		case 12:
			state = newState;
			releaseMusic();
			buildScene();
			// Quitting stops music, frees the scene and clears the midlet's running flag.
			midlet.running = false;
			break;
		case 13: {
			this.trackImage = null;
			try{
				// Preview per track, /t1.png to /t4.png; a load failure leaves it null.
				trackImage = Image.createImage("/t"+(1+this.trackIndex)+".png");
			}
			catch(Exception e){			
			}
			state = newState;
			return;
		}
		case 14:{
			this.vehicleSelect = (carIndex + 1)%12;
			state = 13;
			return;
		}
		case 15:
			state = newState;
			return;
		case 16:
			state = newState;
			// The game mode menu shows the idle scene.
			this.raceMode = 7;
			this.started = false;
			buildScene();
			return;
		case 17: {
			state = newState;			
			return;
		}
		case 18: {
			// reset career
			cash = 200;
			carIndex = 0;
			// Same defaults as the field initialisers, then saved at once.
			bestTimes[0] = 61000L;
			bestTimes[1] = 61000L;
			bestTimes[2] = 90000L;
			bestTimes[3] = 90000L;
			targetTimes[0] = 60000L;
			targetTimes[1] = 60000L;
			targetTimes[2] = 100000L;
			targetTimes[3] = 100000L;

			saveRecord(2);
			state = newState;			
			return;
		}
		case 19:
			this.raceMode = 7;
			state = newState;
			return;
		case 20:{
			// The prize list starts just above the car owned.
			this.vehicleSelect = carIndex + 1;
			state = newState;
			return;
		}
		case 22: {
			state = newState;
			try{
				this.infoImage = Image.createImage("/about.png");
			}catch(Exception e){				
			}
			return;
		}
		case 23: {
			state = newState;
			try{
				this.infoImage = Image.createImage("/i_winner.png");
			}catch(Exception e){				
			}
			return;
		}
		case 27: {
			state = newState;
			try{
				// Loads the page for imageIndex.
				this.infoImage = Image.createImage("/i_"+this.imageIndex+".png");
			}catch(Exception e){				
			}
			return;
		}
		case 28: {
			state = newState;
			return;
		}

		}
	}

	/**
	 * Loads a car model into a slot, adds it to the world and applies the race scale; buildScene
	 * must have created the world first, and the showroom scales its car a further 2 times
	 * afterwards.
	 */
	private void loadCar(int slot, int carI) {
		// Car indices above 11 are clamped to the last of the 12 car models in carFiles.
		if(carI > 11) carI = 11;
		ModelLoader modelLoader = new ModelLoader("/"+this.carFiles[carI]);

		carGroups[slot] = modelLoader.root;
		world.addChild(carGroups[slot]);
		carGroups[slot].setScale(2.2f, 3.4f, 2.2f);
	}


	/**
	 * Loads a track scene or the showroom (index 4) and adds it to the world.
	 */
	private void loadGarage(int scene) {
		ModelLoader modelLoader = new ModelLoader("/"+this.garageFiles[scene]);
		garageGroup = modelLoader.root; 
		world.addChild(garageGroup);
	}


	/**
	 * The shift keeps the sign, so results range from -(mod-1) to mod-1.
	 */
	private int randomInt(int mod) {
		return (((random.nextInt())>>1) % mod);
	}
	/**
	 * Blends from nx to px by a fraction in 4096 steps: fraction 0.5 with (-40, 40) gives 0.
	 */
	private float randomFloat(float nx, float px) {
		float x = (random.nextInt() & 4095) / 4095f;
		return x*px + (1.0f - x)*nx;
	}


	private float abs(float value) {
		if (value < 0) return -value;
		return value;
	}
	/**
	 * Static so it can be used without the canvas; any exception from the display is ignored.
	 */
	public static final void vibrate(int duration) {
		try {
			if(vibraOn == 1)
				ToxicRacer.display.vibrate(duration);
		} catch (Exception e) {
		}
	}


	/**
	 * At the end of a song the player is stopped and discarded and the same song starts again, so
	 * music loops.
	 */
	public final void playerUpdate(Player player, String type, Object data) {
		if (type == PlayerListener.END_OF_MEDIA) {
			try {
				stopMusic();
			} catch (MediaException e) {
			}
			clearPlayer();
			playMusic(currentSong);
		}
	}


	private Player player;
	/**
	 * Song last requested, kept across pauses so onShown and the music toggle can replay it; song
	 * 1 is menu music and 2 to 6 race music.
	 */
	private static int currentSong = 1; // current playing music track


	/**
	 * Advances every car by delta and resolves collisions; when anything collided and delta
	 * exceeds 0.1 the step is rerun as two halves, integrating and committing only at the end of
	 * the recursion. A step of 0.2 becomes two of 0.1, which are not split again.
	 */
	private void updateCars(float delta) {

		boolean collided = false;
		for (int i = 0; i < carCount; i++) { Car car = cars[i];
		car.update(delta);
		if (lastTrack[i] == -1 && track.findBlockingEdge(trackIndex, cars[i].checkpoint, cars[i].body.x, cars[i].body.y)) {
			// push the car away from the edge
			float dx = track.edgeDx;
			float dy = track.edgeDy;
			float fx;
			float fy;
			// The edge direction is scaled so its larger component is 1, then the car is pushed
			// opposite at 1.3: an edge of (3, -1) gives a push of (-1.3, 0.43).
			if (Math.abs(dx) > Math.abs(dy) ) { fy = dy / Math.abs(dx); fx = dx / Math.abs(dx); }
			else { fx = dx / Math.abs(dy); fy = dy / Math.abs(dy); }
			cars[i].body.push(cars[i].body.x, cars[i].body.y, -(fx*1.3f), -(fy*1.3f));
		}
		if (car.body.colliding) collided = true;
		}
		if (resolveCollisions()) collided = true;
		if (collided && delta > 0.1f) {
			updateCars(delta*0.5f);
			updateCars(delta*0.5f);
		}
		else {
			for (int j = 0; j < carCount; j++) {
				Car car = cars[j];
				car.body.integrate();
				car.commit();
			}
		}
	}

	/**
	 * Resolve all collisions among car bodies
	 * @return true if any cars collided
	 */
	private boolean resolveCollisions() {
		boolean performed = false;
		float dx, dy, l2, l;
		// make car collide if they are near
		for (int i1 = 0; i1 < carCount; i1++) {
			Car c1 = cars[i1];
			CarBody b1 = c1.body;
			// process with next sequentical cars - skip possible duplicated control
			for (int i2 = i1+1; i2 < carCount; i2++) {
				Car c2 = cars[i2];
				CarBody b2 = c2.body;
				// Cars touch when closer than the mean of their lengths; identical positions are
				// skipped because no direction exists.
				float mx = 0.5f*(c1.length + c2.length);
				dx = b1.x - b2.x;
				dy = b1.y - b2.y;
				// if not collide - length greater than sum of half radii
				if (dx*dx + dy*dy > mx*mx || (dx == 0 && dy == 0)) continue;
				l2 = dx*dx + dy*dy;
				if (l2 == 0) continue;
				l = (float)Math.sqrt(l2);
				// collide at the midpoint along the normalized separation
				b1.collide(0.5f*(b1.x + b2.x), 0.5f*(b1.y + b2.y), dx/l, dy/l, c2, b2);
				performed = true;
				// Slot 0 is always the first car of its pairs, so each opponent touching the
				// player costs 0.5 damage per call, and split steps in updateCars call this again.
				if (i1 == 0) {
					
					if(vibraOn == 1)
						vibrate(100);
					this.damage -= 0.5f;
					if(damage < 0.0f)
						damage = 0.0f;
				}
			}
		}
		return performed;
	}

	/**
	 * Walks the player down its lifecycle, rechecking the state after each step, so a started
	 * player is stopped, deallocated and closed in one call.
	 */
	public final void stopMusic() throws MediaException {
		if (player == null) return;
		if (player.getState() == Player.STARTED) player.stop();
		if (player.getState() == Player.PREFETCHED) player.deallocate();
		if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) player.close();
		player = null;
	}

	private void clearPlayer() {
		player = null;
	}

	private VolumeControl volume;

	/**
	 * Cycles race songs 2 to 6: after 6 comes 0, raised to 2.
	 */
	private void nextTrack() {
		musicIndex = (musicIndex + 1) % 7;
		if (musicIndex < 2) musicIndex = 2;
		this.playMusic(musicIndex);
	}

	/**
	 * Records the song even with music off, so turning music on later plays it; otherwise any
	 * current player is stopped and /<i>.mid starts at volume 40 × musicOn, and a failure discards
	 * the player.
	 */
	private void playMusic(int i) {
		if (i < 0) i = -i;
		currentSong = i;
		if (musicOn > 0) {
			try {
				stopMusic();
				try {
					player = Manager.createPlayer(getClass().getResourceAsStream("/" + (i) + ".mid"), "audio/midi");
					// Controls can be had only from a realized player.
					player.realize();
					volume = (VolumeControl) player.getControl("VolumeControl");
					volume.setLevel(40 * musicOn);
				} catch (Exception ioe) {
				}
				player.addPlayerListener(this);
				player.prefetch();
				player.start();
			} catch (Exception e) {
				clearPlayer();
			}
		}
	}
	/**
	 * Stops and discards the player, ignoring media errors.
	 */
	private void releaseMusic() {
		try {
			stopMusic();
		} catch (MediaException e) {
		}
		clearPlayer();
	}

	/**
	 * Writes record 1 of the "data" store: flags 3 writes a fresh 71-byte buffer with everything,
	 * while flags 1 patches the settings bytes 0 and 1 and flags 2 the career bytes of the stored
	 * record. Layout: vibration, music, car, 4 cash bytes, then 8 bytes for each best time and
	 * each target time, low byte first.
	 */
	public static final void saveRecord(int flags) {
		try {
			RecordStore store;
			store = RecordStore.openRecordStore("data", true);
			int n = store.getNumRecords();
			byte [] buf;
			if (flags == 3) buf = new byte[7+64];
			else {
				buf = loadRecord();
			}
			if (flags == 1 || flags == 3) {
				buf[0] = vibraOn;
				buf[1] = musicOn;
			}
			if (flags == 2 || flags == 3) {
				buf[2] = (byte)carIndex;
				int i, j;
				for (i = 0; i < 4; i++) {
					// Each byte is stored minus 128: cash 200 gives 72 in byte 3 and -128 in bytes
					// 4 to 6.
					buf[i+3] = (byte)( (((cash >> 8*i) % 256)) - 128 );
				}
				for (i = 0; i < 4; i++) {
					for (j = 0; j < 8; j++) {
						buf[7+ i*8 + j] = (byte)( (((bestTimes[i] >> 8*j) % 256)) - 128 );
					}
				}
				for (i = 0; i < 4; i++) {
					for (j = 0; j < 8; j++) {
						buf[39+ i*8 + j] = (byte)( (((targetTimes[i] >> 8*j) % 256)) - 128 );
					}
				}
			}
			// The first save adds the record, which gets id 1 in a new store; later saves
			// overwrite it.
			if (n < 1) store.addRecord(buf, 0, buf.length);
			else store.setRecord(1, buf, 0, buf.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) { }
	}
	/**
	 * @return true when the record store holds no records yet
	 */
	public static final boolean isRecordStoreEmpty() {
		int n = 0;
		try {
			RecordStore store;
			store = RecordStore.openRecordStore("data", true);
			n = store.getNumRecords();
			store.closeRecordStore();
		} catch (RecordStoreException e) { }
		// A store error also reports empty, since n stays 0.
		if (n == 0) return true;
		else return false;
	}
	/**
	 * Returns record 1, or a one-byte array if the store cannot be read.
	 */
	public static final byte[] loadRecord() {
		byte [] data = new byte[1];
		try {
			RecordStore store;
			store = RecordStore.openRecordStore("data", true);
			store.getNumRecords();
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (RecordStoreException e) { }
		return data;
	}
	/**
	 * Reverses saveRecord's packing by adding 128 back to each byte before shifting it into place:
	 * 72 in byte 3 with -128 above it restores cash 200.
	 */
	public static final void restoreRecord(byte[] data) {
		vibraOn = data[0];
		musicOn = data[1];
		int i, j;
		carIndex = data[2];
		cash = 0;
		for (i = 0; i < 4; i++) {
			cash += (data[i+3]+128) << 8*i;
		}
		for (i = 0; i < 4; i++) {
			bestTimes[i] = 0;
			for (j = 0; j < 8; j++) {
				bestTimes[i] += (data[7 + i*8 + j]+128) << 8*j;
			}
		}
		for (i = 0; i < 4; i++) {
			targetTimes[i] = 0;
			for (j = 0; j < 8; j++) {
				targetTimes[i] += (data[39 + i*8 + j]+128) << 8*j;
			}
		}
	}

	/**
	 * A race is moved into the pause menu and music always stops; onShown replays it on resume.
	 */
	public final void pauseGame() {
		switch (state) {
		case 2:
			this.setState(11);
			break;
		}
		releaseMusic();
	}

}
