/*
 * Renders a pseudo-3D road for a racing view from a closed loop of map points. loadMap reads the
 * points. update projects the ten points ahead of the row-0 point into per-row sideways offsets
 * and heights, then eases the camera heading. render and renderPole paint a scrolling background,
 * ground stripes, road trapezoids and end-of-track poles from those rows, so they only show what
 * the last update computed. Angles are whole degrees measured from the +y axis towards +x, with
 * sine and cosine in 16.16 fixed point.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {
	
	/**
	 * Bearing from the point before the racer's segment to the point eight ahead, set by update.
	 */
	private int targetAngle;

	/**
	 * Camera heading that update steps toward targetAngle. It is not folded back into 0..359; sin,
	 * cos and the scroll formula accept it as it is.
	 */
	public int heading;
	
	public byte theme = 0;
	
	private byte mapId = 0;
	
	/**
	 * Map coordinates as {x, y} per point, walked as a loop by wrapIndex; null until loadMap runs.
	 */
	private short[][] points = null;
	
	/**
	 * Eleven rows of {sideways offset in pixels, height above the line y = 160}. Row 0 is the
	 * point before the racer's segment and row 10 is the farthest.
	 */
	public short[][] screenPoints = null;
	
	private int viewWidth = 0;
	
	public static short roadWidth = 300;
	
	/**
	 * With no sub-pixel offset, update gives row 10 exactly this height (23+18+14+11+8+6+4+3+2+1 =
	 * 90), so the farthest row gets the minimum width 44.
	 */
	private static short depthRange = 90;
	
	/**
	 * Height step between rows 0 and 1; each later step is the previous one times 95/120, rounded
	 * down.
	 */
	private static short spacing = 23;
	
	public static byte lapCount = 1;
	
	public int startIndex = 0;
	
	private byte signHeight = 0;
	
	private int poleHeight = 0;
	
	private Snake racer;
	
	private Image background = null;
	
	private short scrollX = 0;
	
	/**
	 * Filled by loadTheme. render reads entries 0 and 1 for alternating ground stripes and entry 4
	 * for the road.
	 */
	private int[] colors = new int[8];

	// sine of 0..90 degrees in 16.16 fixed point
	private static final int[] SIN_TABLE = { 0, 1143, 2287, 3429, 4571, 5711,
		6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
		18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696,
		28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589,
		38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340,
		47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
		54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395,
		59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302,
		63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286,
		65376, 65446, 65496, 65526, 65536 };

	/**
	 * nearWidths[i] is the road width at row i and farWidths[i] the width at row i-1, giving the
	 * top and bottom edges of row i's trapezoid.
	 */
	private int[] nearWidths = new int[11];
	
	private int[] farWidths = new int[11];

	/**
	 * points stays null here, so loadMap must run before update, render or any index helper.
	 */
	public RoadRenderer(byte theme, byte mapId, Snake racer, Image background) 
	{
		this.viewWidth = 128;
		this.screenPoints = new short[11][2];
		this.racer = racer;
		this.loadTheme(theme, mapId, background);
	}
	
	/**
	 * A theme outside 0..5 leaves the palette as it was, which is all zero on a new instance.
	 */
	private void loadTheme(byte theme, byte mapId, Image background) 
	{
		this.theme = theme;
		this.mapId = mapId;
		this.scrollX = 0;
		switch (this.theme) 
		{
			case 0:
				this.colors[0] = 0xFAFC8E;
				this.colors[1] = 0xB5D48D;
				this.colors[2] = 0xFF0000;
				this.colors[3] = 0xFFFFFF;
				this.colors[4] = 0xC2C2C2;
				this.colors[5] = 0xB00000;
				this.colors[6] = 0xB0B0B0;
				this.colors[7] = 0x868686;
				break;
				
			case 1:
				this.colors[0] = 0xC6E656;
				this.colors[1] = 0x6FE0B3;
				this.colors[2] = 0xFF0000;
				this.colors[3] = 0x00FFFF;
				this.colors[4] = 0xE1CC7D;
				this.colors[5] = 0xB00000;
				this.colors[6] = 0x00C9CA;
				this.colors[7] = 0xB2A263;
				break;
				
			case 2:
				this.colors[0] = 0xC6E656;
				this.colors[1] = 0xF3E9C9;
				this.colors[2] = 0x38B549;
				this.colors[3] = 0x82CA9C;
				this.colors[4] = 0xE1CC7D;
				this.colors[5] = 0x2C8F3A;
				this.colors[6] = 0x67A07C;
				this.colors[7] = 0xB2A263;
				break;
				
			case 3:
				this.colors[0] = 0xC4F7FB;
				this.colors[1] = 0xFFFFFF;
				this.colors[2] = 0xFFFFFF;
				this.colors[3] = 0x57C8F9;
				this.colors[4] = 0xCFF0FF;
				this.colors[5] = 0xB0B0B0;
				this.colors[6] = 0x3785A6;
				this.colors[7] = 0x8FA6B0;
				break;
				
			case 4:
				this.colors[0] = 0x282F60;
				this.colors[1] = 0x35375E;
				this.colors[2] = 0x7C0000;
				this.colors[3] = 0x7C7C7C;
				this.colors[4] = 0x636480;
				this.colors[5] = 0x520000;
				this.colors[6] = 0x525252;
				this.colors[7] = 0x424255;
				break;
				
			case 5:
				this.colors[0] = 0xF8F8A0;
				this.colors[1] = 0xF8C858;
				this.colors[2] = 0xFFFFFF;
				this.colors[3] = 0xD56F0C;
				this.colors[4] = 0xDEDE95;
				this.colors[5] = 0xBDBDBD;
				this.colors[6] = 0x9E5209;
				this.colors[7] = 0xA5A56E;
				break;
				
		}
		this.background = background;
	}

	/**
	 * Reads a big-endian short count, then that many x, y short pairs. It then runs update and
	 * copies targetAngle into heading, so the view starts facing along the track instead of easing
	 * in.
	 */
	public final void loadMap() 
	{
		this.points = null;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("map" + mapId + ".dat"));
		try 
		{
			int mapPoints = in.readShort();
			this.points = new short[mapPoints][2];
			for (int i = 0; i < mapPoints; i++) {
				this.points[i][0] = in.readShort();
				this.points[i][1] = in.readShort();
			}
			in.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		this.update();
		this.heading = this.targetAngle;
	}

	public final int getPointCount() 
	{
		return (this.points != null) ? this.points.length : 0;
	}

	public final int getTargetAngle() 
	{
		return this.targetAngle;
	}

	/**
	 * Maps any index onto 0..length-1: with 100 points, -3 becomes 97 and 105 becomes 5. Needs
	 * points loaded and non-empty.
	 */
	public final int wrapIndex(int index) 
	{
		for (; index < 0; index += this.points.length)
			;
		return index % this.points.length;
	}

	public final int segmentAngle(int index) 
	{
		return atan2(this.points[wrapIndex(index + 10)][1] - this.points[wrapIndex(index)][1], this.points[wrapIndex(index + 10)][0] - this.points[wrapIndex(index)][0]);
	}

	// 2 when the track bends one way past the threshold, 1 for the other way, 0 when straight
	public final int sideOf(int index, int cValue) 
	{
		index = wrapIndex(index);
		int angle = atan2(this.points[wrapIndex(index + 10)][1] - this.points[wrapIndex(index)][1], this.points[wrapIndex(index + 10)][0] - this.points[wrapIndex(index)][0]);
		int sinVal = sin(angle), cosVal = cos(angle);
		// Rotates the offset to the point eleven ahead by the ten-ahead bearing and keeps only the
		// sideways part; beyond ±15 map units it counts as a bend.
		cValue = (this.points[wrapIndex(index + 11)][0] - this.points[index][0]) * cosVal - (this.points[wrapIndex(index + 11)][1] - this.points[index][1]) * sinVal >> 16;
		return cValue > 15 ? 2 : (cValue < -15 ? 1 : 0);
	}

	public final void render(Graphics g, int w, int h) {
			
		int gap = 1;
		int offsetX = this.scrollX;
		SpriteCanvas.drawImage(g, this.background, this.scrollX, 0);
		// tile the background to the left, mirroring every other copy
		for (; offsetX >= -this.background.getWidth(); offsetX -= this.background.getWidth()) 
		{
			// gap flips after each copy, so the copy beside the centre one gets transform 2 and
			// later copies alternate outward; the right-hand loop starts the same way.
			SpriteCanvas.drawTransformedImage(g, this.background, offsetX - this.background.getWidth(), 0, gap != 0 ? 2 : 0);
			gap = gap == 0 ? 1 : 0;
		}
		
		gap = 1;
		
		// tile the background to the right
		for (offsetX = this.scrollX + this.background.getWidth(); offsetX < this.viewWidth; offsetX += this.background.getWidth()) 
		{
			SpriteCanvas.drawTransformedImage(g, this.background, offsetX, 0, gap != 0 ? 2 : 0);
			gap = gap == 0 ? 1 : 0;
		}
		
		// Draws from row 10 down to row 1, so nearer rows paint over farther ones.
		for (int row = this.screenPoints.length - 1; row > 0; row--) 
		{
			// Adding startIndex keeps each stripe attached to its map point as the racer advances.
			int stripeColor = (row + this.startIndex) % 2 == 0 ? this.colors[0] : this.colors[1];
			
			g.setColor(stripeColor);
			
			g.fillRect(0, 160 - this.screenPoints[row][1], this.viewWidth, this.screenPoints[row][1] - this.screenPoints[row - 1][1]);
			int roadColor = this.colors[4];
			int d = this.racer.getXOffset();
			// 64 centres the road in the 128-pixel view, and racer.getXOffset shifts everything
			// sideways. Half the row's width goes to each side of its offset.
			int leftTop = 64 + this.screenPoints[row][0] - (this.nearWidths[row] >> 1) - d;
			int top = 160 - this.screenPoints[row][1];
			int leftBottom = 64 + this.screenPoints[row - 1][0] - (this.farWidths[row] >> 1) - d;
			int rightTop = 64 + this.screenPoints[row][0] + (this.nearWidths[row] >> 1) - d;
			int rightBottom = 64 + this.screenPoints[row - 1][0] + (this.farWidths[row] >> 1) - d;
			int bottom = 160 - this.screenPoints[row - 1][1];
			
			g.setColor(roadColor);
			SpriteCanvas.fillTrapezoid(g, leftTop, rightTop, top, leftBottom, rightBottom, bottom);
		}
		
		// poles at the end of the track
		for (offsetX = this.screenPoints.length - 1; offsetX > 0; offsetX--) 
			if (this.racer.segment + offsetX == this.points.length) 
			{
				// Matches the row showing the last map point, where segment plus row equals the
				// point count. Poles stand 12 pixels wider apart than the road there, each 8 wide
				// and centred on its position.
				gap = this.getScale(offsetX) + 12;
				int d = 64 + this.screenPoints[offsetX][0] - this.racer.getXOffset() - (gap >> 1);
				int y = 160 - this.screenPoints[offsetX][1];
				
				g.setColor(13488828);
				g.fillRect(d - 4, y - this.poleHeight, 8, this.poleHeight);
				g.fillRect(d + gap - 4, y - this.poleHeight, 8, this.poleHeight);
				
				return;
			}
	}

	public final void renderPole(Graphics g, int w, int h) {
		for (w = this.screenPoints.length - 1; w > 0; w--) {
			if (this.racer.segment + w == this.points.length) 
			{
				// The banner is twice signHeight wider than the pole spacing and overhangs 7
				// pixels on each side. Its 8-pixel height is centred on the pole tops.
				h = this.getScale(w) + 12 + (this.signHeight << 1);
				
				g.setColor(8291196);
				g.fillRect(64 + this.screenPoints[w][0] - this.racer.getXOffset() - (h >> 1) - 7, 160 - this.screenPoints[w][1] - this.poleHeight - 4, h + 14, 8);
				
				return;
			}
		}
		
	}

	public static int sin(int angle) {
		// Adding 3600 keeps the remainder non-negative for angles down to -3600. The table is then
		// mirrored per quadrant: 100 reads SIN_TABLE[80], and 200 gives -SIN_TABLE[20].
		angle += 3600;
		angle %= 360;
		return angle <= 90 ? SIN_TABLE[angle] : (angle <= 180 ? SIN_TABLE[180 - angle] : (angle <= 270 ? -SIN_TABLE[angle - 180] : -SIN_TABLE[360 - angle]));
	}
	
	public static int cos(int angle) 
	{
		angle += 3600;
		angle %= 360;
		
		// A quarter-turn shift: cos(0) = sin(90) = 65536, and cos(300) = sin(30).
		return angle <= 270 ? sin(angle + 90) : sin(angle - 270);
	}

	private int atan2(int y, int x) 
	{
		
		// y of 0 returns 90 for positive x and 270 otherwise, including the zero vector.
		if (y == 0) 
			return x > 0 ? 90 : 270;
			
		int scaled = x << 16;
		
		int result = (y * y + x * x);
		
		int root = 0;
		
		// integer square root of y*y + x*x
		int temp, mask = 1 << 20;
		while (mask != 0) 
		{
			temp = root + mask;
			root >>= 1;
			if (temp <= result) 
			{
				result -= temp;
				root += mask;
			}
			mask >>= 2;
		}
		
		// x*65536 divided by the length is the sine of the angle from the +y axis. For x=3, y=4
		// that is 39321, which lies between entries 36 and 37, giving 36.
		int angle = findAngle(SpriteCanvas.absValue(scaled / root), 0);
		
		// Quadrant by signs: (-3,4) gives 324, (3,-4) gives 144, (-3,-4) gives 216.
		return y > 0 && x >= 0 ? angle : (y > 0 && x < 0 ? 360 - angle : (y < 0 && x >= 0 ? 180 - angle : angle + 180));
	}

	// table lookup of the angle whose sine is sinVal
	private int findAngle(int sinVal, int index) {
		
		// Searches upward one degree per recursion, up to 91 levels; a value at or past the last
		// entry returns 90.
		if (index + 1 > 90) 
			return 90;
			
		else if (sinVal >= SIN_TABLE[index] && sinVal < SIN_TABLE[index + 1]) 
			return index;
			
		return findAngle(sinVal, index + 1);
	}

	public static int getHalfSize() {
		return roadWidth >> 1;
	}

	public final int getScale(int index) {
		// Linear in row height: height 0 gives roadWidth and 90 gives 44. A negative height from
		// the sub-pixel shift gives more, e.g. -10 gives 328.
		return 44 + (roadWidth - 44) * (depthRange - this.screenPoints[index][1]) / depthRange;
	}

	public final void update() {
			
		this.startIndex = this.wrapIndex(this.racer.segment - 1);
		
		this.targetAngle = this.atan2(this.points[this.wrapIndex(this.startIndex + 8)][1] - this.points[this.startIndex][1], 
									  this.points[this.wrapIndex(this.startIndex + 8)][0] - this.points[this.startIndex][0]);
									  
		int sinVal = sin(this.targetAngle);
		int cosVal = cos(this.targetAngle);
		int result[] = new int[2], distance = spacing, racerOffset = this.racer.getSubPixel();
		this.screenPoints[0][0] = 0;
		this.screenPoints[0][1] = 0;

		// rotate the upcoming track points into view space
		for (int i = 1; i < this.screenPoints.length; ++i) 
		{
			int pointIndex = this.wrapIndex(i + this.startIndex);
			
			int x = this.points[pointIndex][0] - this.points[this.startIndex][0], y = this.points[pointIndex][1] - this.points[this.startIndex][1];
			
			// result[0] is the sideways part of the offset from the start point and result[1] the
			// along-track part. Only the sideways part is used, negated for the screen.
			result[0] = x * cosVal - y * sinVal >> 16;
			result[1] = x * sinVal + y * cosVal >> 16;
			
			result[0] = (-result[0]);
			
			// Heights ignore along-track distance and follow the shrinking step: 23, 41, 55, 66,
			// 74, 80, 84, 87, 89, 90. The floor of 1 keeps each row at least a pixel above the
			// last.
			this.screenPoints[i][1] = (short) (this.screenPoints[i - 1][1] + (distance <= 0 ? 1 : distance));
			distance *= 95;
			distance /= 120;
			this.screenPoints[i][0] = (short) result[0];
			
			// Offsets under 2 pixels copy the previous row, so nearly straight track stays aligned
			// instead of jittering.
			if (SpriteCanvas.absValue(this.screenPoints[i][0]) < 2) 
				this.screenPoints[i][0] = this.screenPoints[i - 1][0];
		}

		// Sub-pixel progress drops row 0 below the baseline and lowers up to six rows by a
		// shrinking amount: an offset of 10 lowers rows 1 to 5 by 10, 7, 5, 3 and 2.
		this.screenPoints[0][1] = (short) (-racerOffset);
		int step = 0;
		
		for (; step < 6 && racerOffset > 1; ++step) 
		{
			this.screenPoints[step + 1][1] -= racerOffset;
			racerOffset *= 95;
			racerOffset /= 120;
		}

		for (int i = this.screenPoints.length - 1; i > 0; --i) 
		{
			// Computed after the shift, so widths follow the shifted heights.
			this.nearWidths[i] = this.getScale(i);
			this.farWidths[i] = this.getScale(i - 1);
		}

		for (int i = this.screenPoints.length - 1; i > 0; i--) 
			if (this.racer.segment + i == this.points.length) 
			{
				// At row 10 this gives signHeight 3 and poleHeight 40; nearer rows raise the poles
				// by how far below row 10 they sit.
				this.signHeight = (byte) (i / 3);
				this.poleHeight = 40 - (this.screenPoints[i][1] - this.screenPoints[this.screenPoints.length - 1][1]);
				
			}
		
		// One full turn of heading scrolls 352 pixels, e.g. heading 90 gives 264 minus the racer's
		// xOffset. It uses heading from before this call's step.
		this.scrollX = (short) ((360 - this.heading) * 352 / 360 - this.racer.xOffset);
		
		// turn the heading towards the target angle by at most 3 degrees
		if (this.heading - this.targetAngle > 180) 
			this.heading -= 360;
			
		// With the check above, this brings heading within 180 of the target, so the turn takes
		// the short way: 358 toward 2 becomes -2, then steps to 1.
		if (this.heading - this.targetAngle < -180) 
			this.heading += 360;
			
		if (this.heading > this.targetAngle) 
			this.heading -= this.heading - this.targetAngle > 3 ? 3 : this.heading - this.targetAngle;
		
		else if (this.heading < this.targetAngle)
			this.heading += this.targetAngle - this.heading > 3 ? 3 : this.targetAngle - this.heading;
	}

	/**
	 * Looks only at rows 0 to 8 for the one showing map point index and returns the height gap to
	 * the next row, e.g. 23 for row 0 with no sub-pixel offset. Points not in those rows give 0.
	 */
	public final int getSlope(int index) 
	{
		for (int i = 0; i < this.screenPoints.length; i++) 
			if (i <= this.screenPoints.length - 3) 
			{
				if (this.wrapIndex(i + this.startIndex) == index)
					return -(this.screenPoints[i][1] - this.screenPoints[i + 1][1]);
			}
			else return 0;
		
		return 0;
	}

}
