/*
 * Simulates one racer: its stats, its place on the track (segment plus carry within it, sideways
 * xOffset, heading), its speed, and its sprite drawing. Steering and braking input are stored as
 * bits in flags, and edge contact and the timed top-speed raise are stored in status. turnToward,
 * updateSpeed, limitOffset and draw all read these bits. advance turns accumulated carry into
 * segments and laps and reports lap times and the finish to the RaceCanvas. Only the player snake
 * runs the animation counters, reports laps and ends the race.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Snake {
	private RaceCanvas race = null;
	private short[] baseStats = null;
	private short[] bonusStats = null;
	private byte statIndex;
	public byte type;
	private boolean finished = false;
	private boolean player;
	public int segment;
	public int xOffset;
	public byte lap = 0;
	private int raceTime = 0;
	public byte tint = 0;
	private byte blinkTimer = 0;
	private byte[] upgrades = new byte [4];
	public int speed = 0;
	private int bias = 0;
	private int turnPending = 0;
	private int score = 0;
	private int pendingScore = 0;
	private boolean flagChanged = false;
	private int boostStart = 0;
	private int scoreCounter = 0;
	private byte turnLevel;
	private byte clawFrame = -1;
	private byte tailFrame = -1;
	private byte finFrame = -1;
	public byte hairFrame = -1;
	private int carry = 0;
	public byte flags;
	private byte status;
	public short heading = 0;
	private long turnStart;
	private static final byte[][] FRAME_SEQUENCES = new byte[][] {
		{0, 0, 1, 2, 3},
		{0, 0, 1, 2, 3},
		{0, 1, 2, 3},
		{0, 1, 2, 3, 4},
		{18, 18, 18, 19, 19, 20, 20},
		{0, 1, 2, 3, 4, 5, 7, -1, -1},
		{0, 1, 2}
	};
	
	/**
	 * A non-null upgrades array must hold at least four entries, because it is copied element by
	 * element; null gives all-zero upgrades.
	 */
	public Snake(byte statIndex, boolean player, byte[] upgrades, byte type, RaceCanvas race) {
		this.race = race;
		this.statIndex = statIndex;
		this.type = type;
		
		baseStats = new short[4];
		bonusStats = new short[4];
		
		for(int i = 0; i < baseStats.length; i++) {
			baseStats[i] = GameData.carLevelStats[statIndex][i];
		}
		
		// Only type 7 gets a bonus: percent runs from 20 down to -20, so a randomInt of 35 gives
		// -15%, and a base stat of 200 then gets a bonus of -30.
		if(this.type == 7) {
			// Random stat variation between -20% and +20%
			int percent = 20 - SpriteCanvas.randomInt(0, 40);
			
			for(int j = 0; j < bonusStats.length; j++)
				bonusStats[j] = (byte)(GameData.carLevelStats[statIndex][j] * percent / 100);
		}
		
		this.player = player;
		
		if(upgrades == null) {
			for(int i = 0; i < this.upgrades.length; i++)
				this.upgrades[i] = 0;
		} else {
			for(int i = 0; i < this.upgrades.length; i++)
				this.upgrades[i] = upgrades[i];
		}
	}
	
	/**
	 * The effective stat is base plus bonus; index 0 acts as top speed in updateSpeed and index 2
	 * as turn rate in turnToward.
	 */
	private int stat(int index) {
		return baseStats[index] + bonusStats[index];
	}
	
	//set flag
	public final void setFlag(byte flag) {
		//flags:
		//1 - straight, clears turning
		//2 - turning right
		//4 - turning left
		//8 - braking
		
		flagChanged = true;
		
		// Pressing a turn that is already active does not count as a change, so turnToward keeps
		// the running turn timer and animation.
		if((flags & 4) == 4 && flag == 4)
			flagChanged = false;
		
		if((flags & 2) == 2 && flag == 2)
			flagChanged = false;
		
		// Any flag input drops the turn pose back to level 0; turnToward raises it again after 600
		// ms.
		turnLevel = 0;
		flags |= flag;
		
		// Flag 1 stays set in flags after it clears the turn bits. Turn flags are exclusive: with
		// flags 4 (left), setFlag(2) gives 6, and the xor then leaves 2.
		if(flag == 1 && (flags & 4) == 4) {
			flags ^= 4;
			return;
		}
		
		if(flag == 1 && (flags & 2) == 2) {
			flags ^= 2;
			return;
		}
		
		if(flag == 2 && (flags & 4) == 4) {
			flags ^= 4;
			return;
		}
		
		if(flag == 4 && (flags & 2) == 2) {
			flags ^= 2;
			return;
		}
	}
	
	public final void clearFlag(byte flag) {
		// Only the braking bit is cleared, whatever flag is passed.
		if((flags & 8) == 8)
			flags ^= 8;
		
	}
	
	public final boolean isBraking() {
		if((flags & 8) == 8)
			return true;
		
		return false;
	}
	
	//status
	//4 - raised top speed for a while
	//2 - touching the right edge
	//1 - touching the left edge
	public final void addStatus(byte status) {
		this.status |= status;
		
		// Starting the speed raise starts the claw animation from frame 0.
		if(status == 4)
			clawFrame = 0;
		
		// If the snake still steers into the edge it touches, it is pushed 2 units back toward the
		// road.
		if(status == 2 && (flags & 2) == 2)
			xOffset -= 2;
		
		if(status == 1 && (flags & 4) == 4)
			xOffset += 2;
	}
	
	private void clearStatus(byte status) {
		if((this.status & status) == status)
			this.status ^= status;
	}
	
	public final int getXOffset() {
		return xOffset;
	}
	
	public final byte getLap() {
		return lap;
	}
	
	public final int getScore() {
		// Score is kept in hundredths and capped at 10000, so this returns at most 100.
		return score / 100;
	}
	
	public final boolean isBoosted() {
		if((status & 4) == 4)
			return true;
		
		return false;
	}
	
	public final void resetScore() {
		score = 0;
		// The raise timer in updateSpeed counts from boostStart, so it restarts here.
		boostStart = raceTime;
		scoreCounter = 0;
	}
	
	public final void reset() {
		resetScore();
		
		//reset status,etc
		status = 0;
		carry = 0;
 		
		finished = false;
		clawFrame = -1;
 		tailFrame = -1;
 		finFrame = -1;
 		hairFrame = -1;
 		
 		// Speed restarts at 1, not 0.
 		speed = 1;
 		boostStart = 0;
 		scoreCounter = 0;
 		xOffset = 0;
		lap = 0;
		raceTime = 0;
	}
	
	public final int getHeading() {
		return heading;
	}
	
	// Moves sideways and keeps the sprite within +/- limit
	public final void limitOffset(int offset, int limit) {		
		// A nonzero turnPending moves 20 toward zero per call and shifts the offset by the same
		// 20.
		if(turnPending < 0) {
			turnPending += 20;
			offset -= 20;
		}
		
		if(turnPending > 0) {
			turnPending -= 20;
			offset += 20;
		}
		
		xOffset -= offset;
		
		// The full sprite width is the margin: with limit 60 and width 20, xOffset is clamped to
		// 40 and the right-edge status is set.
		if(xOffset + GameData.spriteRegionsI[0][2] >= limit) {
			xOffset = limit - GameData.spriteRegionsI[0][2];
			addStatus((byte)(2));
		} else if(xOffset - GameData.spriteRegionsI[0][2] <= -limit) {
			xOffset = -limit + GameData.spriteRegionsI[0][2];
			addStatus((byte)(1));
		} else {
			clearStatus((byte)(2));
			clearStatus((byte)(1));
		}
	}
	
	public final int getRaceTime() {
		return raceTime;
	}
	
	//Segment - line
	//carry - position on line
	
	public final void advance(int step, int totalSegments) {
		// Carry is the position within a segment, 155 units long; the loop lets one large step
		// cross several segments, e.g. carry 150 plus step 20 gives the next segment with carry
		// 15.
		carry += step;
		
		while(carry > 155) {
			segment++;
			carry -= 155;
			
			if(segment < totalSegments)
				continue;
			
			segment %= totalSegments;
			lap++;
			
			// The first wrap, which makes lap 1, reports nothing; the wrap to lap 2 reports index
			// 0.
			if(player && lap > 1)
				race.onLapTime(raceTime, lap - 2);
			
			// The race goes on while lap is at most RoadRenderer.lapCount. After that the snake is
			// finished, and only the player ends the race; other snakes keep looping.
			if(lap <= RoadRenderer.lapCount) {
				if(player)
					RaceCanvas.highlightCar = lap;
				
				continue;
			}
			
			if(!finished) 
				finished = true;
			
			if(player) {
				// Returning here drops any carry steps still left in the loop.
				race.finishRace();
				return;
			}
		}
	}
	
	/**
	 * Base stats are rebuilt from the table plus 5 per upgrade level, e.g. upgrade 2 adds 10;
	 * bonusStats are left as they are.
	 */
	public final void initState() {
		for(int i = 0; i < baseStats.length; i++)
			baseStats[i] = GameData.carLevelStats[this.statIndex][i];
		
		for(int i = 0; i < upgrades.length; i++)
			baseStats[i] += upgrades[i] * 5;
	}
	
	public final void turnToward(int heading) {
		// Degrees per call: a steering stat of 100 gives 3 + 4 = 7.
		int turnRate = 3 + stat(2) / 25;
		
		if(flagChanged) {
			flagChanged = false;
			turnStart = 0L;
			finFrame = -1;
			tailFrame = -1;
		}
		
		if((flags & 2) == 2) {
			// A turnStart of 0 means no turn is running. The first call stamps the time and starts
			// the fin animation for right turns or the tail animation for left turns. Holding
			// longer than 600 or 800 ms raises turnLevel, which draw adds to the sprite index.
			if(turnStart == 0L) {
				turnStart = System.currentTimeMillis();
				finFrame = 0;
			} else {
				long timeTurning;
				
				if((timeTurning = (System.currentTimeMillis() - turnStart)) > 800L)
					turnLevel = 2;
				else if(timeTurning > 600L)
					turnLevel = 1;
			}
			
			this.heading = (short)(this.heading + turnRate);
			
			// Heading stays within 0..360; 360 itself is kept.
			if(this.heading > 360)
				this.heading = (short)(this.heading - 360);
			
			tailFrame = -1;
		} else if((flags & 4) == 4) {
			if(turnStart == 0L) {
				turnStart = System.currentTimeMillis();
				tailFrame = 0;
			} else {
				long timeTurning;
				
				if((timeTurning = (System.currentTimeMillis() - turnStart)) > 800L)
					turnLevel = 2;
				else if(timeTurning > 600L)
					turnLevel = 1;
			}
			
			this.heading = (short)(this.heading - turnRate);
			
			if(this.heading < 0)
				this.heading = (short)(360 + this.heading);
			
			finFrame = -1;
		}
		
		// The heading is first moved to within 180 degrees of the target, so the 30-degree clamp
		// below, and the caller's comparison with the road angle, work across the 0/360 wrap.
		if(heading - this.heading < -180)
			this.heading -= 360;
		else if(heading - this.heading > 180)
			this.heading += 360;
		
		//Max deviation from the target heading is 30
		if(heading - this.heading > 30)
			this.heading = (short)(heading - 30);
		else if(heading - this.heading < -30 && heading - this.heading > -180)
			this.heading = (short)(heading + 30);
		
		// Animation counters are indices into FRAME_SEQUENCES rows and advance only for the
		// player.
		if(!player)
			return;
		
		if(clawFrame != -1) {
			clawFrame++;
			
			if(clawFrame >= FRAME_SEQUENCES[3].length)
				clawFrame = 0;
		}
		
		if(tailFrame != -1) {
			tailFrame++;
			
			if(tailFrame >= FRAME_SEQUENCES[2].length)
				tailFrame = 0;
		}
		
		if(finFrame != -1) {
			finFrame++;
			
			if(finFrame >= FRAME_SEQUENCES[2].length)
				finFrame = 0;
		}
		
		if(hairFrame != -1) {
			hairFrame++;
			
			if(hairFrame >= FRAME_SEQUENCES[5].length)
				hairFrame = 0;
		}
		
		if(blinkTimer > 0) {
			blinkTimer--;
			
			if(blinkTimer < 0)
				blinkTimer = 0;
		}
	}
	
	public final void updateSpeed(int delta) {
		if(delta <= 0)
			return;
		
		// raceTime counts hundredths of a second when delta is in milliseconds; it stops counting
		// once the snake has finished.
		if(!finished)
			raceTime += delta / 10;
		
		int topSpeed = stat(0);
		
		if((status & 4) == 4)
			topSpeed = (stat(0) * 150 / 100);
		
		topSpeed -= bias;
		
		if(topSpeed < 50)
			topSpeed = 50;
		
		// The raised top speed lasts 700 hundredths of a second for type 3 and 500 for the others,
		// counted from boostStart.
		if((status & 4) == 4 && (raceTime - boostStart) > (type == 3 ? 700 : 500)) {
			boostStart = 0;
			clearStatus((byte)4);
		}
		
		// Free running means not braking and not touching either edge; otherwise the else branch
		// slows the snake.
		if((flags & 8) != 8 && (status & 1) != 1 && (status & 2) != 2) {
			if(speed > topSpeed) {
				// Above top speed the snake loses speed/25 per call, or snaps to top speed when
				// closer than that: from 300 with a top of 280 it loses 12 and reaches 288.
				if((speed - topSpeed) < speed / 5 / 5) {
					speed = topSpeed;
					return;
				}
				
				speed -= speed / 5 / 5;
				return;
			}
			
			// Hair starts below half top speed; above half it stops only once it has reached its
			// last frame.
			if(speed < topSpeed / 2 && hairFrame == -1)
				hairFrame = 0;
			else if(speed > topSpeed / 2 && hairFrame == FRAME_SEQUENCES[5].length - 1)
				hairFrame = -1;
			
			// Acceleration is topSpeed times a per-mille rate: 20, plus (stat − 300)/20 above 300.
			// A stat of 400 with a top of 400 gives 25‰, which is 10 per call.
			int acceleration = topSpeed * (((stat(0) - 300) > 0) ? (20 + (stat(0) - 300) / 20) : 20) / 1000;
			
			if(acceleration + speed > topSpeed)
				acceleration = topSpeed - speed;
			
			speed += acceleration;
		} else {
			if((flags & 8) == 8 && hairFrame == -1)
				hairFrame = 0;
			else if((flags & 8) != 8)
				hairFrame = -1;
			
			// Touching an edge without braking costs no speed below half top speed.
			if(speed < topSpeed / 2 && (flags & 8) != 8)
				return;
			
			// The loss is speed/25, but at least 1, so low speeds still reach 0.
			if(speed / 5 / 5 <= 0) {
				speed--;
			} else {
				speed -= speed / 5 / 5;
			}
			
			if(speed < 0) {
				speed = 0;
				return;
			}
		}
	}
	
	public final void addScore(int delta) {
 		// pendingScore is paid out 500 (5 shown points) per call.
 		if(pendingScore > 0) {
 			score += 500;
 			pendingScore -= 500;
 			
 			if(score > 10000)
 				score = 10000;
 		}
 			
		scoreCounter += delta / 10;
		
		// Each 100 counted units (about a second at millisecond deltas) add 300, plus 200 more for
		// type 0.
		if(scoreCounter > 100) {
			scoreCounter -= 100;
			score += 300;
			
			if(type == 0)
				score += 200;
			
			if(score > 10000)
				score = 10000;
			
			return;
		}
	}
	
	public final void draw(Graphics g, int x, int y, int depth, Image carImage, Image wheelImage, Image bodyImage) {
		if(player) {
			// The player sprite is drawn at a fixed point, raised by 0..25 pixels as carry crosses
			// the segment.
			y -= getSubPixel();
			
			g.setColor(4473924);
			
			g.fillRoundRect(x - GameData.spriteRegionsI[0][2] / 2, y - GameData.spriteRegionsI[0][3] * 3 / 4 - 4, GameData.spriteRegionsI[0][2], GameData.spriteRegionsI[0][3], GameData.spriteRegionsI[0][2], GameData.spriteRegionsI[0][3]);
			
			g.setClip(0, 0, 128, 160);
			
			// A left turn draws the turn pose 1 + turnLevel unflipped; a right turn uses the same
			// pose with transform 2; going straight uses pose 0 and clears turnStart.
			if((flags & 4) == 4) {
				drawBody(g, x, y, 1 + turnLevel, bodyImage);
				drawSprite(g, carImage, wheelImage, type, 1 + turnLevel, x, y, 0);
				return;
			}
			
			if((flags & 2) != 2) {
				drawBody(g, x, y, 0, bodyImage);
				drawSprite(g, carImage, wheelImage, type, 0, x, y, 0);
				turnStart = 0L;
				return;
			}
			
			//draw right handed
			drawBody(g, x, y, 1 + turnLevel, bodyImage);
			drawSprite(g, carImage, wheelImage, type, 1 + turnLevel, x, y, 2);
			return;
		}
		
		// Other snakes are raised by the segment slope, scaled by how far carry runs through the
		// segment.
		y = y - carry * race.track.getSlope(segment) / 155;
		
		int level = SpriteCanvas.indexOfThreshold(depth);
		int index;
		
		// Depth level 0 uses index 0; deeper levels add 3 to skip indices 1..3, which the player's
		// turn poses use.
		if(level == 0)
			index = level;
		else
			index = level + 3;
		
		g.setColor(4473924);
		
		g.fillRoundRect(x - GameData.spriteRegionsI[index][2] / 2, y - GameData.spriteRegionsI[index][3] / 4, GameData.spriteRegionsI[index][2], GameData.spriteRegionsI[index][3] / 2, GameData.spriteRegionsI[index][2], GameData.spriteRegionsI[index][3] / 2);
		
		drawBody(g, x, y, index, bodyImage);
		
		drawSprite(g, carImage, wheelImage, type, index, x, y, 0);
		
		// The tinted number is drawn above the sprite, higher for smaller depth levels.
		race.drawSmallNumber(g, x, y - GameData.spriteRegionsI[index][3] - (5 - level) * 13 + 5, tint);
	}
	
	private void drawBody(Graphics g, int x, int y, int index, Image bodyImg) {
		int bodyX = x - GameData.spriteRegionsI[index][2] / 2;
		int bodyY = y - GameData.spriteRegionsI[index][3];
		
		if((flags & 2) == 2) {
			//mirror each part when turning right
			for(int part = 0; part < GameData.spriteRegionsH[index].length; part += 3) {
				// spriteRegionsH rows hold triples of region, x and y. When mirrored, x is
				// reflected within the sprite width: width 40 with a part at 5 that is 10 wide
				// gives 25.
				int x2 = GameData.spriteRegionsI[index][2] - GameData.spriteRegionsH[index][part + 1] - GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][2];
				
				SpriteCanvas.drawFlippedRegion(g, bodyImg, GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][0], GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][1], GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][2], GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][3], bodyX + x2, bodyY + GameData.spriteRegionsH[index][part + 2], 2);
			}
		} else {
			for(int part = 0; part < GameData.spriteRegionsH[index].length; part += 3)
				SpriteCanvas.drawClippedImage(g, bodyImg, GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][0], GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][1], GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][2], GameData.spriteRegionsG[GameData.spriteRegionsH[index][part]][3], bodyX + GameData.spriteRegionsH[index][part + 1], bodyY + GameData.spriteRegionsH[index][part + 2]);
		}
	}

	public final boolean collidesWith(Snake other) {
		int diff = 0;
		
		// Only snakes on the same or an adjacent segment can collide.
		if(((diff = other.segment - segment) < -1) || (diff > 1))
			return false;
		
		boolean behind = false;
		
		if(diff < 0)
			behind = true;
		
		// The segment gap, 0 or 1, is turned into carry units (155 each).
		int gap = SpriteCanvas.absValue(diff);
		
		if(behind) {
			// The allowed carry distance is 80 when the other snake's segment is behind and 70
			// otherwise.
			if(SpriteCanvas.absValue((carry + gap * 155) - other.carry) > 80)
				return false; 
		} else {
			if(SpriteCanvas.absValue((other.carry + gap * 155) - carry) > 70)
				return false;
		}
		
		// Sideways, the two sprites must overlap, each using half of sprite index 1's width.
		if((xOffset + (GameData.spriteRegionsI[1][2] / 2)) < (other.xOffset - (GameData.spriteRegionsI[1][2] / 2)))
			return false;
		
		if((xOffset - (GameData.spriteRegionsI[1][2] / 2)) > (other.xOffset + (GameData.spriteRegionsI[1][2] / 2)))
			return false;
		
		return true;
	}
	
	public final int getSubPixel() {
		// Carry 0..155 maps to 0..25 pixels, e.g. carry 62 gives 10.
		return carry * 25 / 155;
	}
	
	public final void advanceHair() {
		if(hairFrame == -1)
			return;
		
		hairFrame++;
		
		if(hairFrame >= FRAME_SEQUENCES[5].length)
			hairFrame = 0;
		
	}
	
	public final void setBias(int bias) {
		this.bias = bias;
		
		if(this.bias > 200)
			this.bias = 200;
		
		if(this.bias < -100)
			this.bias = -100;
	}
	
	private static void drawSprite(Graphics g, Image carSprite, Image wheelImage, int type, int index, int xC, int yC, int trans) {
		//Drawing the car
		
		int x = xC - (GameData.spriteRegionsI[index][2] >> 1);
		int y = yC - GameData.spriteRegionsI[index][3];
		
		int drawX;
		
		// Column 4 is the wheel anchor from the left edge; it is measured from the right edge when
		// mirrored. Column 5 places the wheel's bottom, and the car is drawn after the wheel so it
		// covers it.
		if(trans == 0) {
			drawX = GameData.spriteRegionsI[index][4]; //LEFT
		} else {
			drawX = GameData.spriteRegionsI[index][2] - GameData.spriteRegionsI[index][4]; //RIGHT
		}
		
		//Draw wheel
		SpriteCanvas.drawFlippedRegion(g, wheelImage, GameData.spriteRegionsF[index][0], GameData.spriteRegionsF[index][1], GameData.spriteRegionsF[index][2], GameData.spriteRegionsF[index][3], (x + drawX) - (GameData.spriteRegionsF[index][2] >> 1), (y + GameData.spriteRegionsI[index][5]) - GameData.spriteRegionsF[index][3], trans);
		
		//Draw car
		SpriteCanvas.drawFlippedRegion(g, carSprite, GameData.spriteRegionsI[index][0], GameData.spriteRegionsI[index][1], GameData.spriteRegionsI[index][2], GameData.spriteRegionsI[index][3], x, y, trans);
	}
}
