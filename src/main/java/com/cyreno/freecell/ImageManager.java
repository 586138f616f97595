package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**********************************************************************
 * This class is used for managing the images needed for loading all 52
 * cards. It also loads the spots for for the foundation, tableau and cells.
 * Basically this here to avoid duplicating much of the image loading among
 * the several layout manager that we have.
 **********************************************************************/

public class ImageManager 
{
	/**
	 * Index 0 holds the portrait size and index 1 the landscape size. These are static and are
	 * overwritten each time an ImageManager is built.
	 */
	public static int w [];
	public static int h [];

	public static Bitmap[] cardFront;

	private Drawable background;
	private boolean customBackground;
	public Card[] cards;

	private static Context context;
	public static ImageManager imInstance;

	private Bitmap foundationSpotPortrait;
	private Bitmap tableauSpotPortrait;
	private Bitmap cellSpotPortrait;
	private Bitmap foundationSpotLandscape;
	private Bitmap tableauSpotLandscape;
	private Bitmap cellSpotLandscape;

	public static final int GREEN = 0;
 	public static final int BLUE = 1;
 	public static final int WOOD = 2;
 	public static final int CUSTOM = 3;

	public final int FOUNDATIONSPOT = 1;
	public final int TABLEAUSPOT = 2;
	public final int CELLSPOT = 3;

    public static final int CF_CUSTOM = 1000;

    /*****************************************************************************************/
	public ImageManager(Context con, int cardW, int cardH, int backgroundResourceID)
	{
        context = con;
        w = new int [2];
        h = new int [2];

		imInstance = this;
		// 52 slots, indexed by (suit-1)*13 + rank-1 with suit 1..4 and rank 1..13. For example,
		// suit 2 rank 1 maps to slot 13.
		cardFront = new Bitmap[52];

		int[] cardSize = FreeCell.appInstance.determineCardSizePortrait();
		w[0] = cardSize[0];
		h[0] = cardSize[1];

		cardSize = FreeCell.appInstance.determineCardSizeLandscape();
		w[1] = cardSize[0];
		h[1] = cardSize[1];

        // Cards wider than 100 px use the larger spot artwork. Cells reuse the tableau artwork.
        if (w[0] > 100)
		{
			foundationSpotPortrait = bitmapFromName( "foundationx", false);
			tableauSpotPortrait = bitmapFromName( "tableaux", false);
			cellSpotPortrait = bitmapFromName( "tableaux", false); 
		}
		else
		{
			foundationSpotPortrait = bitmapFromName( "foundation", false);
			tableauSpotPortrait = bitmapFromName( "tableau", false);
			cellSpotPortrait = bitmapFromName( "tableau", false);
		}

        if (w[1] > 100)
        {
            foundationSpotLandscape = bitmapFromName( "foundationx", true);
            tableauSpotLandscape = bitmapFromName( "tableaux", true);
            cellSpotLandscape = bitmapFromName( "tableaux", true);
        }
        else
        {
            foundationSpotLandscape = bitmapFromName( "foundation", true);
            tableauSpotLandscape = bitmapFromName( "tableau", true);
            cellSpotLandscape = bitmapFromName( "tableau", true);
        }

		// cardW and cardH here are the screen dimensions for the background, not the card size;
		// width > height picks the landscape image.
		setBackground(backgroundResourceID, cardW, cardH );
	}
	
	/*******************************************************************************************************************/
	public void clear()
	{
        // if the background was a custom background, then a new Drawable was created that
        // can and should be freed to reduce the amount of memory consumed - if it was NOT
        // a custom background, then the Drawables came directly from resources
		if( customBackground )
		{
            clearDrawable( this.background );
       	}
		this.background = null;
	}
    /**********************************************************************************************/
    private void clearDrawable( Drawable drawable )
    {
        try
        {
            // get a pointer to the current background if it is actually a Drawable
            if( drawable != null && drawable instanceof BitmapDrawable )
            {
                Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                bmp.recycle();
            }
        }
        catch (Throwable t)
        {
            // ignored
        }
    }

	public int getCardW()
	{
		return w[0];
	}
	public int getCardH()
	{
		return h[0];
	}
	
    /*****************************************************************************************
     * Loads a bitmap from the user file stream.
     *****************************************************************************************/
    private Bitmap loadBitmapFromFileStream( String fileName )
    {
        Bitmap selectedImage = null;

        try
        {
            File f = context.getFileStreamPath( fileName );

            if( f.exists() )
            {
                try
                {
                    selectedImage = BitmapFactory.decodeFile(f.getPath());
                }
                catch(OutOfMemoryError e)
                {
                    Log.d("ImageManager", "loadBitmapFromFileStream(): ", e);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    selectedImage = BitmapFactory.decodeFile(f.getPath(), options);
                }
            }
        }
        catch (Throwable t)
        {
            Log.d("ImageManager", "loadBitmapFromFileStream(): ", t);
        }

        return selectedImage;
    }

	/**********************************************************************************************/
	public void setBackground( int backgroundResourceID, int width, int height )
	{
        boolean success = false;

        // if the user wants a custom background
		if( backgroundResourceID == CUSTOM )
        {
			Bitmap selectedImage = null;

			//
			// First attempt to load a file from the user file stream ....
			//

            String bgName;

            // if the background being set is for landscape mode
            if( width > height )
            {
                bgName = "custom_landscape.png";
            }
            // else the background being set is for portrait mode
            else
            {
                bgName = "custom_portrait.png";
            }

            selectedImage = loadBitmapFromFileStream( bgName );
            success = ( selectedImage != null );

            // if we could not find an image for the correct orientation,
            // fall back to the image saved for the other orientation
            if( ! success )
            {
                // if the background being set is for landscape mode
                if( width > height )
                {
                    bgName = "custom_portrait.png";
                }
                // else the background being set is for portrait mode
                else
                {
                    bgName = "custom_landscape.png";
                }

                selectedImage = loadBitmapFromFileStream( bgName );
                success = ( selectedImage != null );
            }

			//
			// On the first try failed ..., so now load the custom background from
			// the current image
			//
			
			if( ! success )
			{
                try
                {
                    String path = context.getFilesDir() + "/custom.jpeg";
                    selectedImage = scaleBitmap(path, width, height);
                    selectedImage = orientBitmap(selectedImage, path);
                    success = ( selectedImage != null );
                }
                catch(Throwable t)
                {
                    Log.d("ImageManager", "setBackground(): ", t);
                }
			}

			//
			// At this point in the code if successful, a new image was loaded.
			// If not, a plane old background will have to be used.
			//
			
			if( ! success )
			{
				// CUSTOM + 1 matches no named case, so the switch below takes the default branch
				// and green felt is loaded.
				backgroundResourceID = CUSTOM + 1;  // set resource to one that doesn't exist causing the correct resource to be loaded below
			}
			else
			{
                try
                {
                    background = new BitmapDrawable(selectedImage);
                    this.customBackground = true;
                }
                catch(Throwable t)
                {
                    Log.d("ImageManager", "setBackground(): ", t);
                    // Any value other than CUSTOM makes the resource branch below run.
                    backgroundResourceID = GREEN;
                }
			}
		}
		
		if( backgroundResourceID != CUSTOM )
		{
			this.customBackground = false;
			int background_id;
			switch(backgroundResourceID)
			{
				case GREEN: background_id = context.getResources().getIdentifier("drawable/greenfelt", null, context.getPackageName()); break;
				case BLUE: background_id = context.getResources().getIdentifier("drawable/blue", null, context.getPackageName()); break;
				case WOOD: background_id = context.getResources().getIdentifier("drawable/wood", null, context.getPackageName()); break;
				default: background_id = context.getResources().getIdentifier("drawable/greenfelt", null, context.getPackageName()); break;
			}

			background = context.getResources().getDrawable(background_id);
		}
	}
	
	/**********************************************************************************************/
	private Bitmap scaleBitmap(String path, int width, int height) throws FileNotFoundException
	{
		//Decode image size only
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path,o);
	    
	    //Find the correct scale value. It should be the power 
	    //of 2.
	    int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    int scale = 1;
	    // Halves the sample size while the longer side still covers the target. A 4000x3000 image
	    // for a 1000-wide target gives scale 4 (4000→2000→1000). This never drops below the
	    // target.
	    while( width_tmp > height_tmp ? width_tmp/2 >= width : height_tmp/2 >= height )
	    {
	    	width_tmp/=2;
	    	height_tmp/=2;
	    	scale*=2;
	    }
	    
	    //Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize=scale;
	    return BitmapFactory.decodeFile(path, o2);
	}

	/**********************************************************************************************/
	public static Bitmap orientBitmap(Bitmap b, String path)
	{
		try
		{
			if (b != null && path != null)
			{
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				if (orientation != ExifInterface.ORIENTATION_NORMAL)
				{
					Matrix matrix = new Matrix();
					switch(orientation)
					{
						// Unknown orientation values return the bitmap unchanged rather than
						// creating a copy.
						default: return b;
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
						case ExifInterface.ORIENTATION_FLIP_VERTICAL:
							// A 180° rotation followed by a vertical mirror equals a horizontal
							// mirror, not a vertical flip.
							matrix.postRotate(180);
							matrix.postScale(1, -1);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							matrix.postRotate(90);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							matrix.postRotate(270);
							break;
						case ExifInterface.ORIENTATION_TRANSPOSE:
							matrix.postRotate(90); 
							matrix.postScale(-1, 1);
							break;
						case ExifInterface.ORIENTATION_TRANSVERSE:
							matrix.postRotate(270); 
							matrix.postScale(-1, 1);							
							break;
					}
					// The filter flag smooths the result of rotation. The matrix only rotates and
					// mirrors, so the size only swaps for 90° and 270° turns.
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				}
			}
		}
		catch (Throwable t)
		{
			
		}
		return b;
	}
	
	
	
	/**********************************************************************************************/

	public int getCardW(boolean landscape)
	{
		return landscape ? w[1] : w[0];
	}
	public int getCardH(boolean landscape)
	{
		return landscape ? h[1] : h[0];
	}

	public static Bitmap bitmapFromName( String name, boolean landscape )
	{
		Bitmap bmp = null;
		Canvas canvas = null;
		Drawable drawable = null;
		
		// An unknown name gives id 0, and getDrawable then throws before the null check below.
		int id = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
		drawable = context.getResources().getDrawable(id);
		if( drawable == null )
		{
			throw new RuntimeException("drawable is null: " + name + " *" + id);
		}
		
		if( landscape )
		{
			// The artwork is rendered at exact card size, so spots line up with the cards in each
			// orientation.
			bmp = Bitmap.createBitmap( w[1], h[1], Bitmap.Config.ARGB_8888);
		}
        else
        {
             bmp = Bitmap.createBitmap( w[0], h[0], Bitmap.Config.ARGB_8888);
        }
        canvas = new Canvas(bmp);
        if( landscape )
        {
            drawable.setBounds(0, 0, w[1], h[1]);
        }
        else
        {
            drawable.setBounds(0, 0, w[0], h[0]);
        }
        
        drawable.draw(canvas);
	    return bmp;	    
	}
	
 	public Bitmap getCardFront(int suit, int rank)
 	{
 		return cardFront[(suit-1)*13 + rank-1];
 	}
	
	public static void setCardFront(int suit, int rank, Bitmap bmp)
	{
		cardFront[(suit-1)*13 + rank-1] = bmp;
	}
		
	public Drawable getBackground()
	{
		return background;
	}
	
	public Bitmap getSpot(int type)
	{
		Bitmap bmp = null;
		
		switch(type)
		{
			case FOUNDATIONSPOT:
                bmp = FreeCell.landscape ? foundationSpotLandscape : foundationSpotPortrait;
                break;
			case TABLEAUSPOT:
                bmp = FreeCell.landscape ? tableauSpotLandscape : tableauSpotPortrait;
                break;
			case CELLSPOT: 
                bmp = FreeCell.landscape ? cellSpotLandscape : cellSpotPortrait;
                break;
		}
		
		return bmp;
	}
}
