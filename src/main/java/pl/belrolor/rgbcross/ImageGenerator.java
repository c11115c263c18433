/*
 * Composes images for cross-shaped LED board layouts through shared static state, then slices them
 * into per-board data. SetOriginalImageParams places a source image (original). MergeImages blends
 * it onto the transparent merge layer, and GenerateOutput flattens merge over background_color
 * into the opaque output bitmap, drawing any still-pending original on top. The Compose methods
 * cut a raw frame buffer into pw by ph fragments in the order built by CreateBoardListSimple,
 * which must run first because FindFragmentNumber reads BoardListSimple. generateSpot draws a
 * scrolling-text animation for a 48 by 48 mono cross into a new Composition, reporting progress
 * through state and stopping on cancelGenerate.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

import java.util.ArrayList;

import pl.belrolor.rgbcross.Localization.Capitalize;
import pl.belrolor.rgbcross.Localization.DisplayShapeType;
import pl.belrolor.rgbcross.Localization.DisplayType;

public class ImageGenerator {
	
	/**
	 * Colour-board tables indexed by boardDimension. The Compose methods divide PixelWidth by
	 * AddrWidth and PixelHeight by AddrHeight to get one fragment's size. For every index 0 to 6
	 * this gives 16 by 8, for example 32/2 by 32/4 at index 5.
	 */
	static final int AddrWidth[] = 		{1, 1, 1, 1, 2, 2, 2, 0};
	static final int AddrHeight[] = 	{1, 1, 2, 2, 2, 4, 4, 0};
	static final int PixelWidth[] = 	{16, 16, 16, 16, 32, 32, 32, 0};
	static final int PixelHeight[] = 	{8, 8, 16, 16, 16, 32, 32, 0}; 
    
	/**
	 * Mono counterparts of the tables above, selected by the getters when colorType is Mono. Every
	 * index 0 to 3 yields a 16 by 16 fragment, for example 32/2 by 32/2.
	 */
	static final int AddrWidthMono[] = 		{1, 1, 2, 2, 0};
	static final int AddrHeightMono[] = 	{1, 1, 2, 2, 0};
	static final int PixelWidthMono[] = 	{16, 16, 32, 32, 0};
	static final int PixelHeightMono[] = 	{16, 16, 32, 32, 0}; 
    
    /**
     * Width and Height size every working bitmap and the raw buffers the Compose methods read.
     * They must be positive before InitBitmaps, GenerateBlackOutput or ClearMergeImg run, since
     * Bitmap.createBitmap rejects zero sizes.
     */
    static int Width, Height, ScreenWidth, ScreenHeight;
    static int background_color = 0xff000000;   
    
    /**
     * Placement of original on the board image, stored by SetOriginalImageParams and read by
     * MergeImages and GenerateOutput. The offsets are truncated to int when pixels are addressed.
     */
    static float ori_X, ori_Y;
    static float ori_ScaleX, ori_ScaleY;
    static float ori_ScaleImg;
    
    /**
     * Source image waiting to be composited. MergeImages consumes it and sets it to null;
     * GenerateOutput only draws it on top without clearing it.
     */
    static Bitmap original;
    
    /**
     * merge accumulates every merged image with alpha kept. output is the opaque result that
     * GenerateOutput rebuilds from merge.
     */
    static Bitmap merge;
    static Bitmap output;
    
    public static final int previewScaleMax = 8;  
    /**
     * Snapshot frames from generateSpot, or null when the heap check says the ARGB copies would
     * not fit.
     */
    public static Bitmap[] preview;
    
    /**
     * -1 marks that no board layout is loaded, as BoardLoaded tests. Otherwise it indexes the size
     * tables above.
     */
    static int boardDimension = -1;
    
    static ArrayList<BoardItem> boards;
    
    static Localization.DisplayType colorType = DisplayType.None;
    static Localization.DisplayShapeType shapeType = Localization.DisplayShapeType.Unknown;
    /**
     * Indices into boards, grouped by port, giving the send order of fragments; FindFragmentNumber
     * maps a cell to its position here.
     */
    static ArrayList<Integer> BoardListSimple;
    
    /**
     * Frame durations picked by textSpeedIx in generateSpot and truncated to int, so index 0
     * stores 66 in each frame's Duration.
     */
    public static final float[] speedLevels = new float[] {
    	66F, 49F, 33F, 25F, 17F
    };
    public static int previewSpeed;
    
    /**
     * Written after every frame by generateSpot and zeroed by clearGeneratedSpot, so a progress
     * display can poll it.
     */
    public static int state = 0;	// 0-1000    
    /**
     * Checked once per frame in generateSpot, so a cancel takes effect before the next frame is
     * drawn.
     */
    public static boolean cancelGenerate = false;
	static final double FrameAnimationSingleLoopLength = 20D;
	/**
	 * Turns a 4-bit shade 0 to 15 into a red channel value 0 to 255: 15 * 17 = 255.
	 */
	static final int MonoColorMultipler = 17;
    
    /**
     * Allocates only the bitmaps that are still null, so existing content survives a repeated
     * call.
     */
    static void InitBitmaps(){

    	if(output==null) output = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
    	if(merge==null) merge = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
    }
    
	/**
	 * These four getters choose the Mono tables or the colour tables by colorType, then index them
	 * by boardDimension.
	 */
	static int getAddrWidth(DisplayType colorType, int boardDimension) {
		if (colorType == DisplayType.Mono)
			return AddrWidthMono[boardDimension];
		else
			return AddrWidth[boardDimension];
	}
	
	static int getAddrHeight(DisplayType colorType, int boardDimension) {
		if (colorType == DisplayType.Mono)
			return AddrHeightMono[boardDimension];
		else
			return AddrHeight[boardDimension];
	}
	
	static int getWidth(DisplayType colorType, int boardDimension) {
		if (colorType == DisplayType.Mono)
			return PixelWidthMono[boardDimension];
		else
			return PixelWidth[boardDimension];
	}
	
	static int getHeight(DisplayType colorType, int boardDimension) {
		if (colorType == DisplayType.Mono)
			return PixelHeightMono[boardDimension];
		else
			return PixelHeight[boardDimension];
	}
    
    /**
     * Replaces output with opaque black and merge with a transparent layer, then restores the
     * black background and drops any pending original.
     */
    public static void ResetImages(){   
    	GenerateBlackOutput();
    	ClearMergeImg();
        
        background_color = 0xff000000;
        original = null;
    }
    
    public static void SetBackground(int color){   
        background_color = color;
    }
    
    public static void SetOriginalImageParams(float x, float y, float scaleX, float scaleY, float width, float height){

        ori_X = x;
        ori_Y = y;
        ori_ScaleX = scaleX;
        ori_ScaleY = scaleY;
        // ori_ScaleImg stores the mean of the width and height arguments; the methods here never
        // read it.
        ori_ScaleImg = (width + height)/2;
    }
    
    
    /**
     * width and height are the size original is displayed at, so the scaled size works out to
     * width * ori_ScaleX by height * ori_ScaleY. For example, width 48 with scale 0.5 gives 24
     * columns.
     */
    public static void MergeImages(float width, float height){
    	
    	if(original != null){

    		float wdif = width/original.getWidth();
    		float hdif = height/original.getHeight();
    		

    		float nheight_norm = (original.getHeight() * ori_ScaleY) * hdif;
    		float nwidth_norm = (original.getWidth() * ori_ScaleX) * wdif;   		
    		
    		// i kwiatek dla malych obrazow - zeby nie gubic prawego brzegu i dolu panelu
    		if(ori_Y + nheight_norm > merge.getHeight() - 1) nheight_norm = (int)nheight_norm + 1;
    		if(ori_X + nwidth_norm > merge.getWidth() - 1) nwidth_norm = (int)nwidth_norm + 1;
    		
    		// Scaling uses nearest neighbour (filter false). Both sizes must truncate to at least
    		// 1, because createScaledBitmap rejects zero sizes.
    		Bitmap scaled = Bitmap.createScaledBitmap(original, (int)nwidth_norm, (int)nheight_norm, false);	
    	            		
    		// Only pixels of merge that the offset scaled image covers are blended. With ori_X =
    		// 10 and a scaled width of 24, columns 10 to 33 change; a negative offset crops the
    		// left or top edge.
    		for(int y=0; y<merge.getHeight(); y++) {
    			for(int x=0; x<merge.getWidth(); x++) {
    				
    				if((x - (int)ori_X) >= 0 && (scaled.getWidth() > (x - (int)ori_X)) && (y - (int)ori_Y) >= 0 && (scaled.getHeight() > (y - (int)ori_Y)) )     				 				  				
    					
    					merge.setPixel(x, y, MixPixels(scaled.getPixel(x - (int)ori_X, y - (int)ori_Y), merge.getPixel(x, y)));    					
    			
    			}
    		}  		
    		// Clearing original keeps the same image from being merged twice and stops
    		// GenerateOutput from drawing it again.
    		original = null;
    	}
  	
    }
    
    /**
     * Flattens a pixel over background_color; the result is always opaque. Alpha 0 yields the
     * background and alpha 255 yields bp unchanged. Otherwise channels blend linearly: red 255 at
     * alpha 128 over black gives 255 * 0.502 = 128.
     */
    public static int MixPixelsBackground(int bp){
    	
    	int res = 0x00;
    	float alpha_dest = Color.alpha(bp);
    	
    	if(alpha_dest <= 0) res = background_color;
    	else if(alpha_dest >= 0xff) res = bp;
    	else{
    		
    		alpha_dest = alpha_dest / 255;
    		
    		int ro = (int)(Color.red(background_color) * (1-alpha_dest) + Color.red(bp) * alpha_dest);
    		int go = (int)(Color.green(background_color) * (1-alpha_dest) + Color.green(bp) * alpha_dest);
    		int bo = (int)(Color.blue(background_color) * (1-alpha_dest) + Color.blue(bp) * alpha_dest);
    		
    		// Each channel lies in 0 to 255, so adding the shifted values cannot carry into the
    		// next channel.
    		res = 0xff000000 + (ro << 16) + (go << 8) + bo;    		
    	}
    	
    	return res;
    	
    }
    
    /**
     * Straight-alpha source-over: ps is painted on top of pb. Colours are weighted by their
     * coverage and divided by the output alpha. With sa = 1 the result is ps's colour at alpha
     * 255; with sa = 0 it is pb's colour and alpha. When both alphas are 0, alp_o is 0, the float
     * divisions give NaN, and the int casts turn each channel into 0.
     */
    public static int MixPixels(int ps, int pb){
    	
    	int out = 0x00;
    	
        float sa = (float)Color.alpha(ps) / 255;
        float da = (float)Color.alpha(pb) / 255;

        // Output coverage sa + da - sa * da, written as one minus the product of the two
        // transparencies.
        float alp_o = 1 - (1-da)*(1-sa);
        

        int ro = (int)((Color.red(ps) * sa + Color.red(pb) * ((1-sa) * da)) / alp_o);
        int go = (int)((Color.green(ps) * sa + Color.green(pb) * ((1-sa) * da)) / alp_o);
        int bo = (int)((Color.blue(ps) * sa + Color.blue(pb) * ((1-sa) * da)) / alp_o);
        int ao = (int)(255 * alp_o);
        
        out = (ao << 24) + (ro << 16) + (go << 8) + bo;

    	return out;
    	
    }
    
    /**
     * First rebuilds output from merge over the background, then draws a pending original on top
     * without consuming it. The loops take their size from merge but write into output, so both
     * must be Width by Height.
     */
    public static void GenerateOutput(float width, float height){
    	
        for(int y=0; y<merge.getHeight(); y++) {     	
     	   for(int x=0; x<merge.getWidth(); x++) { 

     		   output.setPixel(x, y, MixPixelsBackground(merge.getPixel(x, y)));

     	   }
        }   
    	
    	if(original != null){

    		float wdif = width/original.getWidth();
    		float hdif = height/original.getHeight();

    		float nheight_norm = (original.getHeight() * ori_ScaleY) * hdif;
    		float nwidth_norm = (original.getWidth() * ori_ScaleX) * wdif;
    		
    		if(ori_Y + nheight_norm > output.getHeight() - 1) nheight_norm = (int)nheight_norm + 1;
    		if(ori_X + nwidth_norm > output.getWidth() - 1) nwidth_norm = (int)nwidth_norm + 1;
    		
    		Bitmap scaled = Bitmap.createScaledBitmap(original, (int)nwidth_norm, (int)nheight_norm, false);	
     	   
     	   
        	for(int y=0; y<output.getHeight(); y++) {
        		for(int x=0; x<output.getWidth(); x++) { 

        			// Because every output pixel is already opaque, MixPixels returns alpha 255
        			// here and output stays fully opaque.
        			if((x - (int)ori_X) >= 0 && (scaled.getWidth() > (x - (int)ori_X)) && (y - (int)ori_Y) >= 0 && (scaled.getHeight() > (y - (int)ori_Y)) )
        				
        				output.setPixel(x, y, MixPixels(scaled.getPixel(x - (int)ori_X, y - (int)ori_Y), output.getPixel(x, y)));
        		}
        	}    		
    	}
    	
    }
    
    /**
     * Visits ports 0 to 7 in order and keeps list order within a port, skipping boards whose
     * address is not positive. For boards [port 1, port 0, port 0 with address 0] the result is
     * [1, 0]. Boards on any other port never appear.
     */
    public static void CreateBoardListSimple(){
    	
    	BoardListSimple = new ArrayList<Integer>();
    	
    	for(int ptos = 0; ptos < 8; ptos++)
    		for(int bdx = 0; bdx < boards.size(); bdx++){
    			
    			if(boards.get(bdx).port == ptos && boards.get(bdx).address > 0)
    				BoardListSimple.add(bdx);
    		}
    }
      
    public static boolean BitmapReady(){
    	
    	return (output != null);
    }
    
    public static boolean BoardLoaded(){
    	
    	return (boardDimension != -1 && (Width > 0 && Height > 0));
    }

    /**
     * Allocates a new opaque black bitmap on each call instead of repainting the old one.
     */
    public static void GenerateBlackOutput(){
		
    	Bitmap outbit = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		
        for(int y=0; y<Height; y++) {     	
     	   for(int x=0; x<Width; x++) { 
     		   
     		   	outbit.setPixel(x, y, 0xff000000);
     	   }
        }
        
        output = outbit;
	}
    

    /**
     * Swaps in a fully transparent layer, which discards everything merged so far.
     */
    public static void ClearMergeImg(){
    	Bitmap gridbit = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
    	for(int y=0; y<Height; y++) {     	
     	   for(int x=0; x<Width; x++) { 
     	    	 gridbit.setPixel(x, y, 0);
     	   }
        }
    	merge = gridbit;
    	
    }
    
	/**
	 * Packs two 4-bit values per byte, the first in the low nibble: [3, 10] gives 3 + (10 << 4) =
	 * 0xA3. img must have even length, and each value must stay within 0 to 15, or the nibbles
	 * overlap.
	 */
	public static byte[] ComposeSpecialDataMono(byte[] img, boolean flip) {

		byte out[] = new byte[img.length / 2];
		int outIndex = 0;

		for (int i = 0; i < img.length; i += 2) {

			out[outIndex] = (byte) (img[i] + (img[i + 1] << 4));

			outIndex++;

		}

		return out;
	}
    
	/**
	 * Tells whether address cell (x, y) belongs to the cross for colour layouts. Dimensions 0 to 3
	 * keep column 1 and rows 2 and 3; dimensions 4 to 6 keep columns 2 and 3 and rows 4 to 7. Any
	 * other dimension returns false, and corners such as (0, 0) are always false.
	 */
	public static boolean FillCross(int x, int y){
		
		switch(ImageGenerator.boardDimension){
		case 0:	
		case 1: 
		case 2: 
		case 3: if(x == 1 || y == 2 || y == 3){return true; } break;
		case 4: 
		case 5: 
		case 6: if(x == 2 || x == 3 || (y > 3 && y < 8)){return true;}
		}
		
		return false;
	}
	
	/**
	 * Mono version: dimensions 0 and 1 keep column 1 and row 1 of a 3 by 3 grid, larger ones keep
	 * columns and rows 2 and 3.
	 */
	public static boolean FillCrossMono(int x, int y){
		
		if(ImageGenerator.boardDimension < 2){
			if(x == 1 || y == 1) return true;
		}
		else if(x == 2 || x == 3 || y == 2 || y == 3) return true;
		
		return false;
	}	
	
	/**
	 * img holds one shade byte per pixel, row-major over Width by Height, and the result packs two
	 * shades per byte. pw by ph is one fragment and aw by ah is the grid of fragments. For a 48 by
	 * 48 board at mono dimension 1 that is 16 by 16 cells in a 3 by 3 grid, each taking 128 output
	 * bytes at FindFragmentNumber(cell) * 128.
	 */
	public static byte[] ComposeDataComplexMono(byte[] img, boolean flip) {
		int pw = ImageGenerator.getWidth(ImageGenerator.colorType,
				ImageGenerator.boardDimension)
				/ ImageGenerator.getAddrWidth(ImageGenerator.colorType,
						ImageGenerator.boardDimension);
		int ph = ImageGenerator.getHeight(ImageGenerator.colorType,
				ImageGenerator.boardDimension)
				/ ImageGenerator.getAddrHeight(ImageGenerator.colorType,
						ImageGenerator.boardDimension);
		int aw = ImageGenerator.Width / pw;
		int ah = ImageGenerator.Height / ph;

		byte[] imgout = new byte[(ImageGenerator.Width * ImageGenerator.Height / 2)];
		
		// For CrossDouble the cell number steps by 2 * aw per row, so the lookup in
		// BoardListSimple uses that doubled row stride.
		int crossmul = ImageGenerator.shapeType == DisplayShapeType.CrossDouble ? 2 : 1; 

		if(ImageGenerator.shapeType == DisplayShapeType.Cross ||
				ImageGenerator.shapeType == DisplayShapeType.CrossDouble){
			
			for (int y = 0; y < ah; y++) // znajdujemy aktualna pozycje pikselijna
				for (int x = 0; x < aw; x++) {
					
					// Corner cells outside the cross are skipped, so their output bytes are never
					// written.
					if(ImageGenerator.FillCrossMono(x, y) == false) continue;

					// wyznaczenie offsetu
					int fragmentOffset = ImageGenerator.FindFragmentNumber(y * aw * crossmul + x) * pw * ph / 2;

					for (int aby = 0; aby < ph; aby++)
						for (int abx = 0; abx < pw; abx+=2) {

							// pos is the source pixel at column x * pw + abx of row y * ph + aby;
							// it and its right neighbour fill one packed byte.
							int pos = x * pw + abx + ((y * ph + aby))
									* ImageGenerator.Width;

							imgout[(aby * pw + abx)/2 + fragmentOffset] = 
									(byte)(img[pos]+(img[pos+1] << 4));

						}
				}	
			
		} else {
			
			for (int y = 0; y < ah; y++) // znajdujemy aktualna pozycje pikselijna
				for (int x = 0; x < aw; x++) {
					//brak wypelnienia
					int fragmentOffset = ImageGenerator.FindFragmentNumber(y * aw + x) * pw * ph / 2;
		
					for (int aby = 0; aby < ph; aby++)
						for (int abx = 0; abx < pw; abx+=2) {
		
							int pos = x * pw + abx + ((y * ph + aby))
									* ImageGenerator.Width;
		
							imgout[fragmentOffset + (aby * pw + abx)/2] = 
									(byte)(img[pos]+(img[pos+1] << 4));
							}
		
						}						
			}

		return imgout;
	}    
    
	/**
	 * Returns the position of boardNumber in BoardListSimple, which is the fragment's slot in the
	 * output. An unlisted number also returns 0, the same slot as the first entry. Comparing the
	 * stored Integer with an int unboxes it, so values are compared, not references.
	 */
	public static int FindFragmentNumber(int boardNumber) {

		for (int s = 0; s < ImageGenerator.BoardListSimple.size(); s++) {
			if (ImageGenerator.BoardListSimple.get(s) == boardNumber)
				return s;
		}
		return 0;
	}    
    
	/**
	 * RGB variant: img has 3 bytes per pixel, and the result is the same size, reordered so each
	 * fragment's pixels are contiguous. A 16 by 8 fragment takes 384 bytes at slot * 384; cross
	 * shapes skip cells that FillCross rejects.
	 */
	public static byte[] ComposeDataComplex(byte[] img){
		
		int pw = ImageGenerator.getWidth(ImageGenerator.colorType, ImageGenerator.boardDimension) / ImageGenerator.getAddrWidth(ImageGenerator.colorType, ImageGenerator.boardDimension);
		int ph = ImageGenerator.getHeight(ImageGenerator.colorType, ImageGenerator.boardDimension) / ImageGenerator.getAddrHeight(ImageGenerator.colorType, ImageGenerator.boardDimension);
		int aw = ImageGenerator.Width / pw;
		int ah = ImageGenerator.Height / ph;

		byte[] imgout = new byte[(ImageGenerator.Width * ImageGenerator.Height * 3)];

		if (ImageGenerator.shapeType == DisplayShapeType.Cross || ImageGenerator.shapeType == DisplayShapeType.CrossDouble) {

			for (int y = 0; y < ah; y++) // znajdujemy aktualna pozycje pikselijna
				for (int x = 0; x < aw; x++) {
					
					if(ImageGenerator.FillCross(x, y) == false) continue;

					// wyznaczenie offsetu
					int fragmentOffset = ImageGenerator.FindFragmentNumber(y * aw + x) * pw * ph * 3;

					for (int aby = 0; aby < ph; aby++)
						for (int abx = 0; abx < pw; abx++) {

							// Byte offset of the source pixel: pixel index times 3, with red,
							// green and blue copied in that order.
							int pos = (x * pw + abx + ((y * ph + aby))
									* ImageGenerator.Width) * 3;

							imgout[fragmentOffset + (aby * pw + abx) * 3] = img[pos];
							imgout[fragmentOffset + (aby * pw + abx) * 3 + 1] = img[pos + 1];
							imgout[fragmentOffset + (aby * pw + abx) * 3 + 2] = img[pos + 2];

						}
				}	
			
		} else {
			
			for (int y = 0; y < ah; y++) // znajdujemy aktualna pozycje pikselijna
				for (int x = 0; x < aw; x++) {
					//brak wypelnienia
					int fragmentOffset = ImageGenerator.FindFragmentNumber(y * aw + x) * pw * ph * 3;
		
					for (int aby = 0; aby < ph; aby++)
						for (int abx = 0; abx < pw; abx++) {
		
							int pos = (x * pw + abx + ((y * ph + aby))
									* ImageGenerator.Width) * 3;
		
							imgout[fragmentOffset + (aby * pw + abx) * 3] = img[pos];
							imgout[fragmentOffset + (aby * pw + abx) * 3 + 1] = img[pos + 1];
							imgout[fragmentOffset + (aby * pw + abx) * 3 + 2] = img[pos + 2];
							
	
						}						
			}
			
		}
		
		return imgout;
	}       
    
	/**
	 * Copies output tile by tile into pw by ph bitmaps, row of cells by row of cells, reading
	 * output at the cell origin plus the in-tile position.
	 */
	public static Bitmap ComposeBitmapComplex(){

		ArrayList<Bitmap> outArray = new ArrayList<Bitmap>();
		int pw = ImageGenerator.getWidth(ImageGenerator.colorType,
				ImageGenerator.boardDimension)
				/ ImageGenerator.getAddrWidth(ImageGenerator.colorType,
						ImageGenerator.boardDimension);
		int ph = ImageGenerator.getHeight(ImageGenerator.colorType,
				ImageGenerator.boardDimension)
				/ ImageGenerator.getAddrHeight(ImageGenerator.colorType,
						ImageGenerator.boardDimension);
		int aw = ImageGenerator.Width / pw;
		int ah = ImageGenerator.Height / ph;

		int[] buf = new int[pw * ph];
		
		for (int y = 0; y < ah; y++) // znajdujemy aktualna pozycje pikselijna
			for (int x = 0; x < aw; x++) {
				
				Bitmap part = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
				
				for (int aby = 0; aby < ph; aby++)
					for (int abx = 0; abx < pw; abx++) {
						part.setPixel(abx, aby, output.getPixel(x * pw + abx, y * ph + aby));
					}
				
				outArray.add(part);
				
			}

		return Bitmap.createBitmap(ImageGenerator.Width, ImageGenerator.Height, Bitmap.Config.ARGB_8888);
	}    

    
	/**
	 * getByteCount needs API 12 or later, so older devices compute the size as row bytes times
	 * height, which is 9216 for a 48 by 48 ARGB_8888 bitmap.
	 */
	private static long sizeOf(Bitmap data) {
		if (Build.VERSION.SDK_INT < 12)
			return data.getRowBytes() * data.getHeight();
		else
			return data.getByteCount();
	}
	
	/**
	 * Allocates one sample bitmap to measure the per-frame cost, then checks whether frames of
	 * them fit in the heap FileMgr reports. At 48 by 48 and 90 frames that is 829440 bytes.
	 */
	public static boolean canGeneratePreview(int width, int height, int frames){
		Bitmap mem = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		long bpsize = sizeOf(mem);
		
		return FileMgr.getAvaiableHeap() > bpsize * frames;
	}	
	
	/**
	 * Budgets one byte per pixel, matching the 48 * 48 Data array generateSpot stores per frame.
	 */
	public static boolean canGenerateSpot(int width, int height, int frames){
		
		long totalFrameMem = width * height;
		
		return FileMgr.getAvaiableHeap() > totalFrameMem * frames;
	}	
	
	
	/**
	 * Returns -1 when the frame data would not fit in the heap, 0 when cancelled, and 1 after
	 * storing the finished composition in Globals.comp. The layout is a single spot on a 3 by 3
	 * mono cross at dimension 1, whose 16 by 16 boards make the 48 by 48 canvas.
	 */
	static int generateSpot(Context ctx, String spotName, int customSpotIx, String text, int textSpeedIx, int borderIx, int primaryColor, int secondaryColor){
		
		ImageGenerator.cancelGenerate = false;
		ImageGenerator.previewSpeed = (int)ImageGenerator.speedLevels[textSpeedIx];
		Composition comp = new Composition();
		comp.colorType = Localization.DisplayType.Mono;

		comp.FileName = "CustomSpot";
		comp.FileSize = -1L;
		comp.FileVersion = -1;
		comp.Mode = 0;
		comp.Size = new BoardSize(Localization.DisplayType.Mono);
		comp.Size.boardDimension = 1;
		comp.Size.colorType = Localization.DisplayType.Mono;
		comp.Size.displayShapeType = Localization.DisplayShapeType.Cross;
		comp.Size.halves = false;
		comp.Size.height = 3;
		comp.Size.width = 3;
		comp.Spots = new ArrayList<CompositionSpot>();
		comp.Spots.add(new CompositionSpot());

		String customSpotName = spotName;
		// An empty name is replaced by the localized Spot label followed by the index.
		if (customSpotName.length()==0) {
			customSpotName = Localization.GetLabelText(Localization.Label.Spot, Capitalize.CapitalizeFirst) + " " + Integer.toString(customSpotIx);
		}
		comp.Spots.get(0).Name = "custom_" + Integer.toString(customSpotIx) + "_" + customSpotName;			
		comp.Spots.get(0).Number = 0;
		comp.Spots.get(0).Repeats = 0;
		comp.Spots.get(0).Hour = 0;
		comp.Spots.get(0).Minute = 0;
		comp.Spots.get(0).Day = 0;
		comp.Spots.get(0).Frames = new ArrayList<CompositionFrame>();
		
		int i = 0;

	    // The shade levels go into the red channel only, which is where the per-pixel conversion
	    // and createBorder read them back.
	    int pr = 0xff000000 | ((primaryColor * MonoColorMultipler) << 16);
	    int sr = 0xff000000 | ((secondaryColor * MonoColorMultipler) << 16);
		
	    Bitmap refreshBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(refreshBitmap);

		Typeface RGB_custom = Typeface.createFromAsset(ctx.getAssets(), "fonts/RGB_normal_8ext.ttf");
		TextPaint textPaint = new TextPaint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(RGB_custom);
		textPaint.setTextSize(11f);
		textPaint.setTextAlign(Paint.Align.LEFT);

		Rect tr = new Rect();	
		// The text's measured width sets the frame count. Text starts at x = 44 and moves one
		// pixel left per frame, so with width 30 there are 72 frames and the last one draws at 44
		// - 71 = -27.
		textPaint.getTextBounds(text, 0, text.length(), tr);

		int textX = 44;
		int frameCount = 42 + (tr.right - tr.left);
		
		byte c = 0x00;
		
		// Types 0 and 1 build one border for all frames, type 2 rebuilds it each frame, and other
		// values keep this transparent bitmap, so the whole canvas shows.
		Bitmap border = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
	    
		if (borderIx==0 || borderIx==1) {
			border = createBorder(48, 48, borderIx, 0, 0, pr, sr);
		}

	
		boolean multiFrame = ImageGenerator.canGeneratePreview(48, 48, frameCount);
		boolean freeMem = ImageGenerator.canGenerateSpot(48, 48, frameCount);

		// The check runs before any frame is built; here preview and Globals.comp are left
		// untouched.
		if (freeMem==false) {
			return -1;
		}
		
		if (multiFrame) {
			ImageGenerator.preview = new Bitmap[frameCount];
		} else {
			ImageGenerator.preview = null;
		}

		
		while(i < frameCount)
		{
			// Cancelling discards the partial composition and any earlier result through
			// clearGeneratedSpot.
			if (ImageGenerator.cancelGenerate) {
				ImageGenerator.clearGeneratedSpot();
				return 0;
			}
			
			comp.Spots.get(0).Frames.add(new CompositionFrame());
			comp.Spots.get(0).Frames.get(i).Duration = previewSpeed;
			comp.Spots.get(0).Frames.get(i).Data = new byte[48 * 48];

			
			// The canvas is reused, so it is cleared to transparent before each frame.
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			
			textPaint.setColor(sr);		
			canvas.drawRect(0, 16, 48, 32, textPaint);	
			canvas.drawRect(16, 0, 32, 48, textPaint);
			
			textPaint.setColor(pr);				
			canvas.drawText(text, textX, 28, textPaint);			

			if (borderIx==2) {
				border = createBorder(48, 48, borderIx, i, frameCount, pr, sr);
			}				
			
			// The border is drawn last with source-over, so the text shows only where the border
			// is transparent, such as its cleared window.
			canvas.drawBitmap(border, 0, 0, textPaint);

			textX--;			
			
			if (multiFrame) {
				// A copy is needed because refreshBitmap is redrawn on the next frame.
				ImageGenerator.preview[i] = refreshBitmap.copy(refreshBitmap.getConfig(), false);
			} 
			
			// Converts each pixel back to a shade by dividing red by 16, so shade 7 becomes 119
			// and then 7 again. Transparent pixels keep the 0 the new array starts with.
			for(int y = 0; y < 48; y++){
				for(int x = 0; x < 48; x++){								

					if(refreshBitmap.getPixel(x, y) != 0x00000000)					 
					{		
							c = (byte)((((refreshBitmap.getPixel(x, y))&0xff0000) >> 16)/16);
							comp.Spots.get(0).Frames.get(i).Data[x + y * 48] = c;
					}											 
				}
			} 
			
			i++;
			// Integer progress out of 1000: frame 36 of 72 gives 500.
			ImageGenerator.state = (i * 1000) / frameCount;
		}	
		ImageGenerator.state = 1000;

		Globals.comp = comp;
		return 1;
	}
	
	public static void clearGeneratedSpot() {
		Globals.comp = null;
		ImageGenerator.preview = null;
		ImageGenerator.state = 0;
	}
	
	/**
	 * Draws a 48 by 48 cross frame. Type 0 fills the cross with the secondary colour, type 1 draws
	 * primary, secondary and primary rings, and type 2 replaces the primary rings with an animated
	 * shade. Every type then adds the secondary band and the cleared window.
	 */
	private static Bitmap createBorder(int width, int height, int borderType,
			int frame, int frames, int pr, int sr) {
		
		Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	      
		Canvas canvas = new Canvas(myBitmap);
		TextPaint textPaint = new TextPaint();
		textPaint.setStyle(Paint.Style.FILL);
		
		switch (borderType) {
		case 0:
			textPaint.setColor(sr);
			
			canvas.drawRect(0, 16, 48, 32, textPaint);	
			canvas.drawRect(16, 0, 32, 48, textPaint);	
			break;
		case 1:
			textPaint.setColor(pr);
			
			canvas.drawRect(0, 16, 48, 32, textPaint);	
			canvas.drawRect(16, 0, 32, 48, textPaint);	

			textPaint.setColor(sr);
			
			canvas.drawRect(1, 17, 47, 31, textPaint);	
			canvas.drawRect(17, 1, 31, 47, textPaint);	

			textPaint.setColor(pr);
			
			canvas.drawRect(2, 18, 46, 30, textPaint);
			canvas.drawRect(18, 2, 30, 46, textPaint);
			break;
		case 2:
			int steps = 0;
			// Recovers the 4-bit levels from the red channel, the inverse of MonoColorMultipler up
			// to truncation.
			int prim = ((pr & 0xff0000) >> 16) / 16;
			int sec = ((sr & 0xff0000) >> 16) / 16;
			
			int offs = 0;
			
			if(prim != sec) {
				// steps counts the shades from one level to the other inclusive. Above 40 frames
				// the animation runs frames / 20 rounds, cut down to an even count; otherwise it
				// runs 2. With prim 15, sec 5 and 72 frames, steps is 11 and the rate is 2 / 72 *
				// 11, about 0.306, so frame 36 gives offs 11.
				steps = Math.abs(sec - prim) + 1;
				
				double dd = 0;

				// longer animations loop every FrameAnimationSingleLoopLength frames
				if(2 * FrameAnimationSingleLoopLength < frames){					
					dd = ((double)frames / FrameAnimationSingleLoopLength);
				}else dd = 2d;
				
				int de = (int) dd;
				if((de % 2) == 1) de--;
				
				dd = de / (double)frames;
				dd = dd*steps;
				if(sec > prim) dd = -dd;
				
				offs = (int)(dd*frame);				
				
			} else offs = 0;
			
			int cc = 0;
			
			// bounce the border shade between the primary and secondary levels
			if(steps == 0) cc = sec + offs;
			else {
				// Odd passes of offs through steps run backwards, so the shade bounces. With sec 5
				// and steps 11, offs 5 gives shade 10 and offs 11 gives 5 + 10 - 0 = 15. Negative
				// offs relies on Java's division truncating toward zero and on % taking the
				// dividend's sign.
				if(Math.abs((offs / steps) % 2) == 1){
			    	if(offs >= 0) cc = sec + ((steps - 1) - (offs % steps));
			    	else cc = prim - (offs % steps);
				}
				else cc = sec + ((offs) % steps);
			}		

			
			// Converts the chosen shade back to an opaque red value.
			int color = 0xff000000 | ((cc * MonoColorMultipler) << 16);
			
			textPaint.setColor(color);
			
			canvas.drawRect(0, 16, 48, 32, textPaint);	
			canvas.drawRect(16, 0, 32, 48, textPaint);	

			textPaint.setColor(sr);
			
			canvas.drawRect(1, 17, 47, 31, textPaint);	
			canvas.drawRect(17, 1, 31, 47, textPaint);	

			textPaint.setColor(color);
			
			canvas.drawRect(2, 18, 46, 30, textPaint);
			canvas.drawRect(18, 2, 30, 46, textPaint);
			
			break;
		case 3:
			break;
		case 4:
			break;			
		}		
		
		// The band every border type shares, in the secondary colour, just inside the rings.
		textPaint.setColor(sr);
		
	    canvas.drawRect(3, 19, 45, 29, textPaint);
		canvas.drawRect(19, 3, 29, 45, textPaint);
		
		// CLEAR mode makes this rectangle transparent, opening a window across the horizontal arm,
		// x 4 to 44 and y 20 to 28, where generateSpot's text shows through.
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		canvas.drawRect(4, 20, 44, 28, textPaint);

		return myBitmap;
	}
	
}
