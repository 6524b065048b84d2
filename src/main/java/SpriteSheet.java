/*
 * Loads and draws sprite frames and bitmap-font text. A .spr resource is a chain of tagged chunks
 * whose data offsets readHeader records per tag; buildOffsets turns per-frame region counts into
 * region start indices; and loadImages reads the PNG sub-images, optionally once per palette
 * variant with the PLTE chunk rewritten. drawFrame draws each region of a frame from the sub-image
 * chosen by the low bits of its size, placed relative to the frame's stored anchor, while
 * frameWidth and frameHeight measure the same regions. textWidth and drawText map characters to
 * frames through glyphIndex. Any other file name loads as one image with one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteSheet
{
	private static final int CHUNK_HEADER = 0;
	private static final int CHUNK_FRAMES = 1;
	private static final int CHUNK_REUSED_FRAMES = 2;
	private static final int CHUNK_ANCHORS = 3;
	private static final int CHUNK_FONT_DATA = 7;
	private static final int CHUNK_UTF8_FRAMES = 9;
	/**
	 * Two-character chunk tags; a tag's position here is its index in chunkOffsets and
	 * chunkStrides.
	 */
	private static final char[][] tagKeys=new char[][]{new char[]{'H','D'},new char[]{'F','R'},new char[]{'F','M'},new char[]{'F','b'},new char[]{'S','b'},new char[]{'D','b'},new char[]{'O','b'},new char[]{'f','H'},new char[]{'f','A'},new char[]{'f','U'}};
	/**
	 * Shared by every load to build image paths, so loads must not run at the same time on
	 * different threads.
	 */
	private static StringBuffer pathBuffer=new StringBuffer(32);
	private Image imageArray[][]=null;
	private byte[] rawData=null;
	/**
	 * For each frame, the index of its first entry in the region, size and offset chunks.
	 */
	private short[] cachedFrameOffsets=null;
	/**
	 * Data start of each tag's chunk, or -1 when absent; the code tests >0 to mean present.
	 */
	private short[] chunkOffsets=null;
	/**
	 * Bytes per entry: 2 for one byte per axis, 4 for a little-endian short per axis.
	 */
	private byte[] chunkStrides=null;
	private short[] cachedFrameWidths=null;
	private int imageCount=0;
	private int frameCount=0;
	private int variantCount=0;
	
	public SpriteSheet()
	{
	}

	public void release()
	{
		// Clears every image slot before dropping the tables; System.gc is only a request to the
		// collector.
		for(int variant=0;variant<variantCount;++variant)
		{
			for(int baseSlot=0;baseSlot<imageCount;++baseSlot)
			{
				imageArray[variant][baseSlot]=null;
			}
			imageArray[variant]=null;
		}

		imageArray=null;
		rawData=null;
		cachedFrameOffsets=null;
		chunkOffsets=null;
		chunkStrides=null;
		cachedFrameWidths=null;
		System.gc();
	}

	public static SpriteSheet load(final String img)
	{
		SpriteSheet spr=new SpriteSheet();
		if(!loadSheet(img,spr,null,0,0,new boolean[]{true},false)) spr=null;
		return spr;
	}

	/**
	 * paletteData holds numVariants palettes starting at paletteOffset, each paletteSize RGB entries
	 * long. With strideInHeader set, the step between palettes is read from paletteData bytes 4-5
	 * instead.
	 */
	public static SpriteSheet loadVariants(final String img,final byte[] paletteData,final int paletteOffset,final int paletteSize,final int numVariants,final boolean strideInHeader)
	{
		SpriteSheet spr=new SpriteSheet();
		boolean[] flags=new boolean[numVariants];
		
		for(int v=0;v<numVariants;++v)
			flags[v]=true;
		
		if(!loadSheet(img,spr,paletteData,paletteOffset,paletteSize,flags,strideInHeader)) spr=null;
		return spr;
	}

	public int frameWidth(final int idFrame)
	{
		int width=-1;

		if(idFrame>=0&&idFrame<frameCount&&imageCount>0)
		{
			if(rawData==null)
			{
				width=imageArray[0][0].getWidth();
			}
			else if(cachedFrameWidths!=null)
			{
				width=cachedFrameWidths[idFrame];
			}
			else
			{
				// Bits 0-4 of the frame byte give its region count, up to 31.
				final int nRegions=rawData[chunkOffsets[CHUNK_FRAMES]+idFrame]&0x1F;
				int sizesIndex=chunkOffsets[5]+cachedFrameOffsets[idFrame]*chunkStrides[5];
				int offsetsIndex=chunkOffsets[6]+cachedFrameOffsets[idFrame]*chunkStrides[6];
				int minX=0;
				int maxX=0;
				int xOffset=0;

				for(int r=0;r<nRegions;++r)
				{
					int xSize;

					if(chunkStrides[5]==4)
					{
						// Sizes are stored doubled with the sub-image bit at the bottom, so >>1
						// gives pixels; the offset's high byte is not masked, so offsets are
						// signed.
						xSize=((rawData[sizesIndex+0]&0xFF)|((rawData[sizesIndex+1]&0xFF)<<8))>>1;
						if(chunkOffsets[6]>0) xOffset=((rawData[offsetsIndex+0]&0xFF)|((rawData[offsetsIndex+1])<<8));
					}
					else
					{
						xSize=((rawData[sizesIndex+0]&0xFF)>>1);
						if(chunkOffsets[6]>0) xOffset=(rawData[offsetsIndex+0]);
					}

					// Width is the span of all regions together, e.g. regions at x 0 width 10 and
					// x 8 width 6 give 14-0=14.
					if(r==0||xOffset<minX) minX=xOffset;
					if(r==0||xOffset+xSize>maxX) maxX=xOffset+xSize;

					sizesIndex+=chunkStrides[5];
					offsetsIndex+=chunkStrides[6];
				}

				width=maxX-minX;
			}
		}

		return width;
	}

	public int frameHeight(final int idFrame)
	{
		int height=-1;

		if(idFrame>=0&&idFrame<frameCount&&imageCount>0)
		{
			if(rawData==null)
			{
				height=imageArray[0][0].getHeight();
			}
			else
			{
				final int nRegions=rawData[chunkOffsets[CHUNK_FRAMES]+idFrame]&0x1F;
				int sizesIndex=chunkOffsets[5]+cachedFrameOffsets[idFrame]*chunkStrides[5];
				int offsetsIndex=chunkOffsets[6]+cachedFrameOffsets[idFrame]*chunkStrides[6];
				int minY=0;
				int maxY=0;
				int yOffset=0;

				for(int r=0;r<nRegions;++r)
				{
					int ySize;

					// Y values follow the x values in each entry: bytes 2-3 of a four-byte entry
					// or byte 1 of a two-byte one.
					if(chunkStrides[5]==4)
					{
						ySize=((rawData[sizesIndex+2]&0xFF)|((rawData[sizesIndex+3]&0xFF)<<8))>>1;
						if(chunkOffsets[6]>0) yOffset=((rawData[offsetsIndex+2]&0xFF)|((rawData[offsetsIndex+3])<<8));
					}
					else
					{
						ySize=((rawData[sizesIndex+1]&0xFF)>>1);
						if(chunkOffsets[6]>0) yOffset=(rawData[offsetsIndex+1]);
					}

					if(r==0||yOffset<minY) minY=yOffset;
					if(r==0||yOffset+ySize>maxY) maxY=yOffset+ySize;

					sizesIndex+=chunkStrides[5];
					offsetsIndex+=chunkStrides[6];
				}

				height=maxY-minY;
			}
		}

		return height;
	}

	public void drawFrame(Graphics g,final int x,final int y,final int idFrame,final int variant,final int anchor,final int transform)
	{
		int xAnchor=0;
		int yAnchor=0;
		int xOffset=0;
		int yOffset=0;
		int xRegion=0;
		int yRegion=0;
		int xSize=0;
		int ySize=0;
		int realTransform=transform;
		int base=0;
		int nRegions=1;
		boolean mirror_x=false;
		boolean mirror_y=false;

		if(rawData==null)
		{
			// A plain image ignores frame and variant and is drawn with its top-left corner at
			// x,y.
			if(imageArray!=null&&imageArray[0]!=null) g.drawImage(imageArray[0][0],x,y,Graphics.LEFT|Graphics.TOP);
		}
		else if(idFrame>=0&&idFrame<frameCount&&variant>=0&&variant<variantCount)
		{
			// Frame byte bit 7 mirrors horizontally and bit 6 vertically.
			nRegions=rawData[chunkOffsets[CHUNK_FRAMES]+idFrame]&0x1F;
			mirror_x=(((rawData[chunkOffsets[CHUNK_FRAMES]+idFrame]>>7)&1)==1);
			mirror_y=(((rawData[chunkOffsets[CHUNK_FRAMES]+idFrame]>>6)&1)==1);
			// A mirror flips x, a mirrored half turn flips y and a half turn flips both; they
			// replace the caller's transform.
			if(mirror_x) realTransform=Sprite.TRANS_MIRROR;
			if(mirror_y) realTransform=mirror_x?Sprite.TRANS_ROT180:Sprite.TRANS_MIRROR_ROT180;

			// Anchors are looked up by frame number, not through cachedFrameOffsets, so a reused
			// frame keeps its own anchor.
			if(chunkOffsets[CHUNK_ANCHORS]>0)
			{
				base=chunkOffsets[CHUNK_ANCHORS]+idFrame*chunkStrides[CHUNK_ANCHORS];
				if(chunkStrides[CHUNK_ANCHORS]==4)
				{
					xAnchor=((rawData[base+0]&0xFF)|((rawData[base+1]&0xFF)<<8));
					yAnchor=((rawData[base+2]&0xFF)|((rawData[base+3]&0xFF)<<8));
				}
				else
				{
					xAnchor=(rawData[base+0]&0xFF);
					yAnchor=(rawData[base+1]&0xFF);
				}
			}

			// A reused frame gets another frame's region start, copied there by buildOffsets.
			final short idxFrame=cachedFrameOffsets[idFrame];
			int regionsIndex=chunkOffsets[4]+idxFrame*chunkStrides[4];
			int sizesIndex=chunkOffsets[5]+idxFrame*chunkStrides[5];
			int offsetsIndex=chunkOffsets[6]+idxFrame*chunkStrides[6];

			xOffset=0;
			yOffset=0;

			if(chunkStrides[4]==4)
			{
				for(int r=0;r<nRegions;++r)
				{
					xRegion=((rawData[regionsIndex+0]&0xFF)|((rawData[regionsIndex+1]&0xFF)<<8));
					yRegion=((rawData[regionsIndex+2]&0xFF)|((rawData[regionsIndex+3]&0xFF)<<8));
					xSize=((rawData[sizesIndex+0]&0xFF)|((rawData[sizesIndex+1]&0xFF)<<8));
					ySize=((rawData[sizesIndex+2]&0xFF)|((rawData[sizesIndex+3]&0xFF)<<8));
					if(chunkOffsets[6]>0)
					{
						xOffset=((rawData[offsetsIndex+0]&0xFF)|((rawData[offsetsIndex+1])<<8));
						yOffset=((rawData[offsetsIndex+2]&0xFF)|((rawData[offsetsIndex+3])<<8));
					}

					// the low bits of the sizes select the sub-image
					int subimg=0;

					// Example: stored xSize 21 and ySize 40 select sub-image 2 and draw a 10 by 20
					// region.
					subimg|=(xSize&1)<<1;
					subimg|=ySize&1;
					xSize>>=1;
					ySize>>=1;

					int destX;
					int destY;
					if(mirror_x)
					{
						// Mirroring reflects the region about x: offset 3 and width 10 put it at
						// x-13+xAnchor instead of x+3-xAnchor.
						destX=x-xSize-xOffset+xAnchor;
						destY=y+yOffset-yAnchor;
					}
					else
					{
						destX=x+xOffset-xAnchor;
						destY=y+yOffset-yAnchor;
					}
					if(mirror_y) destY=y-ySize-yOffset+yAnchor;
						g.drawRegion(imageArray[variant][subimg],xRegion,yRegion,xSize,ySize,realTransform,destX,destY,Graphics.LEFT|Graphics.TOP);

					regionsIndex+=chunkStrides[4];
					sizesIndex+=chunkStrides[5];
					offsetsIndex+=chunkStrides[6];
				}
			}
			else
			{
				// Same steps as the four-byte branch, but with one unsigned byte per coordinate
				// and size and one signed byte per offset.
				for(int r=0;r<nRegions;++r)
				{
					xRegion=(rawData[regionsIndex+0]&0xFF);
					yRegion=(rawData[regionsIndex+1]&0xFF);
					xSize=(rawData[sizesIndex+0]&0xFF);
					ySize=(rawData[sizesIndex+1]&0xFF);
					if(chunkOffsets[6]>0)
					{
						xOffset=(rawData[offsetsIndex+0]);
						yOffset=(rawData[offsetsIndex+1]);
					}

					int subimg=0;
					subimg|=(xSize&1)<<1;
					subimg|=ySize&1;
					xSize>>=1;
					ySize>>=1;

					int destX;
					int destY;
					if(mirror_x)
					{
						destX=x-xSize-xOffset+xAnchor;
						destY=y+yOffset-yAnchor;
					}
					else
					{
						destX=x+xOffset-xAnchor;
						destY=y+yOffset-yAnchor;
					}
					if(mirror_y) destY=y-ySize-yOffset+yAnchor;
						g.drawRegion(imageArray[variant][subimg],xRegion,yRegion,xSize,ySize,realTransform,destX,destY,Graphics.LEFT|Graphics.TOP);

					regionsIndex+=chunkStrides[4];
					sizesIndex+=chunkStrides[5];
					offsetsIndex+=chunkStrides[6];
				}
			}
		}
	}

	public int textWidth(char[] tx,int first,int count)
	{
		int noGlyphAdvance=0;
		byte glyphGap=0;

		if(chunkOffsets[CHUNK_FONT_DATA]>0)
		{
			// Font data byte 0 is the advance for characters with no glyph, and byte 1 is a signed
			// gap added after each glyph.
			noGlyphAdvance=(rawData[chunkOffsets[CHUNK_FONT_DATA]+0]&0xFF);
			glyphGap=(rawData[chunkOffsets[CHUNK_FONT_DATA]+1]);
		}


		int res=0;
		for(;count>0;--count)
		{
			// Example: with gap 1, two glyphs of widths 5 and 6 measure 5+1+6+1=13.
			int idx=glyphIndex(tx[first]);
			if(idx>=0)
				res+=(frameWidth(idx)+glyphGap);
			else
				res+=noGlyphAdvance;
			++first;
		}

		return res;
	}

	/**
	 * Alignment bit 8 makes x the right edge, bit 1 centres on x, and bit 32 skips the extra
	 * height from font byte 6. The caller's clip is set again after each dash or underline.
	 */
	public void drawText(Graphics g,char[] tx,int first,int count,int x,int y,final int variant,final int alignment)
	{
		int j;
		final int clipX=g.getClipX(),clipY=g.getClipY(),clipWidth=g.getClipWidth(),clipHeight=g.getClipHeight();
		int noGlyphAdvance=0;
		int extraHeight=0;
		byte glyphGap=0;

		if(chunkOffsets[CHUNK_FONT_DATA]>0)
		{
			noGlyphAdvance=(rawData[chunkOffsets[CHUNK_FONT_DATA]+0]&0xFF);
			extraHeight=(rawData[chunkOffsets[CHUNK_FONT_DATA]+6]&0xFF);
			glyphGap=(rawData[chunkOffsets[CHUNK_FONT_DATA]+1]);
		}

		// Mask 9 covers bits 8 and 1; when bit 8 is set the full width is subtracted, otherwise
		// half of it.
		if((alignment&9)!=0)
		{
			int w=textWidth(tx,first,count);
			if((alignment&8)!=0) x-=w;
			else x-=(w>>1);
		}

		if((alignment&32)==0) y+=extraHeight;
		for(int c=0;c<count;++c)
		{
			// Character 025 draws a 4 by 1 dash one pixel below y and advances 4 pixels without a
			// glyph lookup.
			if(tx[first]=='\025')
			{
				g.setClip(x,y+1,4,1);
				g.fillRect(x,y+1,4,1);
				g.setClip(clipX,clipY,clipWidth,clipHeight);
				x+=4;
			}
			else
			{
				j=glyphIndex(tx[first]);

				if(j>=0)
				{
					drawFrame(g,x,y,j,variant,Graphics.LEFT|Graphics.TOP,0);
					// A following character 024 underlines this glyph one pixel below y across its
					// frame width; that character is then handled by the loop on its own turn.
					if(c<count-1&&tx[first+1]=='\024')
					{
						g.setClip(x,y,frameWidth(j),2);
						g.fillRect(x,y+1,frameWidth(j),1);
						g.setClip(clipX,clipY,clipWidth,clipHeight);
					}
					x+=(frameWidth(j)+glyphGap);
				}
				else
					x+=noGlyphAdvance;
			}
			++first;
		}
	}

	private int glyphIndex(int c)
	{
		int i=-1;

		// Codes 33 to 127 index the direct table in chunk 8 at two bytes each, e.g. 'A' (65) reads
		// offset 66. All other codes, space included, are searched in chunk 9, whose four-byte
		// entries hold the code then the frame, with the entry count in font bytes 2-3.
		if(c<=32||c>=128)
		{
			int p=chunkOffsets[CHUNK_UTF8_FRAMES];
			int n=((rawData[(chunkOffsets[CHUNK_FONT_DATA]+2)+0]&0xFF)|((rawData[(chunkOffsets[CHUNK_FONT_DATA]+2)+1]&0xFF)<<8));
			 
			while(n>0)
			{
				if(((rawData[p+0]&0xFF)|((rawData[p+1]&0xFF)<<8))==c)
				{
					i=p+2;
					break;
				}
				--n;
				p+=4;
			}
		}
		else
			i=chunkOffsets[8]+(c-32)*2;

		// When nothing matched, i is still -1 and is returned as is.
		if(i>0)
			i=(((rawData[i+0]&0xFF)|((rawData[i+1]&0xFF)<<8)));

		return i;
	}

	private static int findChunk(final byte[] data,final char chunk1,final char chunk2)
	{
		// Chunks start after a four-byte file header; each has a two-byte tag and a little-endian
		// two-byte length, and the returned index skips those four bytes to reach the data.
		for(int i=4;i<data.length;)
		{
			if(data[i]==(byte)chunk1&&data[i+1]==(byte)chunk2) return i+4;
			i+=(((data[i+2]&0xFF)|((data[i+3]&0xFF)<<8))+4);
		}

		return -1;
	}

	private static int readShort(final SpriteSheet spr,final int idx)
	{
		return ResourceLoader.readShort(spr.rawData,idx,true);
	}

	private static boolean loadSheet(final String img,final SpriteSheet spr,final byte[] paletteData,final int paletteOffset,final int paletteSize,final boolean[] variants,final boolean strideInHeader)
	{
		boolean success=false;

		if(img.endsWith(".spr"))
		{
			if(readHeader(img,spr))
			{
				buildOffsets(spr);
				success=true;
			}
		}
		else
		{
			// Any other file is a single image used as its only frame.
			spr.imageCount=1;
			spr.frameCount=1;
			success=true;
		}

		spr.variantCount=1;
		// Without palettes there is one variant, whatever was requested.
		if(paletteData!=null) spr.variantCount=variants.length;

		if(success) success=loadImages(img,spr,null,paletteData,paletteOffset,paletteSize,variants,strideInHeader);

		return success;
	}

	public static int findPaletteChunk(final byte[] src,final int l)
	{
		// PNG chunks follow the 8-byte signature. Each is a big-endian length, a four-byte type,
		// the data and a 4-byte CRC, so the step is length+12, and the return points at the PLTE
		// data.
		for(int i=8;i<l;)
		{
			if(src[i+4]=='P'&&src[i+5]=='L'&&src[i+6]=='T'&&src[i+7]=='E') return i+8;
			i+=((((src[i+0]&0xFF)<<24)|((src[i+1]&0xFF)<<16)|((src[i+2]&0xFF)<<8)|((src[i+3]&0xFF)<<0))+8+4);
		}

		return -1;
	}

	// recomputes the CRC of the PNG chunk whose data starts at i
	public static void writeCrc(final byte[] data,int i)
	{
		// Steps back from the data to the type field; the CRC covers type and data, so clen is the
		// stored length plus 4.
		i-=4;
		final int clen=((((data[i-4]&0xFF)<<24)|((data[i-3]&0xFF)<<16)|((data[i-2]&0xFF)<<8)|((data[i-1]&0xFF)<<0))+4);

		int m=0xFFFFFFFF;
		int c;

		for(int n=0;n<clen;++n)
		{
			c=(m^(data[n+i]&0xFF))&0xFF;

			for(int k=0;k<8;++k)
			{
				// Bitwise CRC-32 with the reflected polynomial that PNG uses; the result is
				// inverted and stored big-endian right after the data.
				if((c&1)!=0) c=(0xEDB88320^(c>>>1));
				else c=(c>>>1);
			}

			m=c^(m>>>8);
		}

		m=~m;
		data[i+clen+0]=((byte)((m>>24)&0xFF));
		data[i+clen+1]=((byte)((m>>16)&0xFF));
		data[i+clen+2]=((byte)((m>>8)&0xFF));
		data[i+clen+3]=((byte)((m>>0)&0xFF));
	}

	private static boolean loadImages(final String img,final SpriteSheet spr,final byte[] fileData,final byte[] paletteData,final int paletteOffset,final int paletteSize,final boolean[] variants,final boolean strideInHeader)
	{
		boolean success=true;
		int digitIndex=0;
		int imgSize;
		byte[] entireFile=null;

		if(fileData==null)
		{
			pathBuffer.setLength(0);
			pathBuffer.append(img);
			// Cuts the last four characters, the extension, so "/a.spr" becomes "/a", then
			// "/a_0.png" when there are several images, with the digit rewritten for each image.
			pathBuffer.setLength(img.length()-4);
			if(spr.imageCount>1)
			{
				pathBuffer.append("_0");
				digitIndex=(pathBuffer.length()-1);
			}
			pathBuffer.append(".png");
		}
		else
		{
			pathBuffer.setLength(0);
			pathBuffer.append(img);
		}

		spr.imageArray=new Image[spr.variantCount][spr.imageCount];

		try
		{
			for(int i=0;i<spr.imageCount;++i)
			{
				if(spr.imageCount>1&&fileData==null)
					pathBuffer.setCharAt(digitIndex,(char)('0'+i));

				if(paletteData==null&&fileData==null)
				{
					spr.imageArray[0][i]=ResourceLoader.loadImage(pathBuffer.toString());
				}
				else
				{
					if(fileData==null||paletteData!=null)
					{
						imgSize=ResourceLoader.findSize(pathBuffer.toString());
						if(fileData==null) entireFile=ResourceLoader.readResource(pathBuffer.toString());
						else entireFile=fileData;

						if(entireFile!=null)
						{
							// findPaletteChunk scans only the first imgSize bytes, and each
							// variant below gets a fresh copy of the file, so palettes never build
							// on one another.
							int paletteChunk=findPaletteChunk(entireFile,imgSize);
							int stride;
							byte[] aux=new byte[entireFile.length];

							System.arraycopy(entireFile,0,aux,0,entireFile.length);

							// Palettes lie back to back, each paletteSize*3 bytes.
							if(!strideInHeader)
								stride=paletteSize*3;
							else
								stride=(paletteData[4]&0xFF)|((paletteData[5]&0xFF)<<8);
								
							// The palette position advances by stride for every variant, flagged
							// or not, so an unflagged variant still uses up a palette.
							for(int variant=0,palette=paletteOffset;variant<variants.length;palette+=stride,++variant)
							{
								if(variants[variant])
								{
									aux=new byte[entireFile.length];
									System.arraycopy(entireFile,0,aux,0,entireFile.length);

									// replace the PLTE chunk with this variant's palette
									if(paletteChunk>0)
									{
										// The chunk length is unchanged, so PLTE must hold at
										// least paletteSize entries. Only the CRC needs rewriting.
										for(int idat=0;idat<paletteSize*3;++idat) aux[paletteChunk+idat]=paletteData[palette+idat];
										writeCrc(aux,paletteChunk);
									}
									
									// Only the first imgSize bytes of the copy are decoded.
									spr.imageArray[variant][i]=Image.createImage(aux,0,imgSize);
									spr.imageArray[variant][i].getWidth();
								}
							}
							
							aux=null;
						}

						entireFile=null;
					}
					else spr.imageArray[0][i]=Image.createImage(fileData,0,ResourceLoader.findSize(img));
				}
			}
		}
		catch(Exception e)
		{
			success=false;
		}

		return success;
	}

	private static boolean readHeader(final String img,final SpriteSheet spr)
	{
		boolean success=false;

		spr.rawData=ResourceLoader.readResource(img);

		if(spr.rawData!=null)
		{
			spr.chunkOffsets=new short[tagKeys.length];
			spr.chunkStrides=new byte[tagKeys.length];

			for(int i=0;i<spr.chunkOffsets.length;++i)
			{
				// A tag ending in 'b' falls back to the same letter with 's', whose entries use
				// four bytes instead of two.
				spr.chunkOffsets[i]=(short)findChunk(spr.rawData,tagKeys[i][0],tagKeys[i][1]);
				spr.chunkStrides[i]=2;
				if(tagKeys[i][1]=='b'&&spr.chunkOffsets[i]==-1)
				{
					spr.chunkOffsets[i]=(short)findChunk(spr.rawData,tagKeys[i][0],'s');
					spr.chunkStrides[i]=4;
				}
			}

			success=true;
			if(spr.chunkOffsets[CHUNK_HEADER]>0)
				spr.imageCount=(spr.rawData[spr.chunkOffsets[CHUNK_HEADER]+4]&0xFF);
		}

		return success;
	}

	private static void buildOffsets(final SpriteSheet spr)
	{
		// Header bytes 0-1 hold the frame count and bytes 2-3 the number of reused-frame entries.
		// Each entry is four bytes: a frame number, then the frame whose regions it takes. Entries
		// are matched in order, so they must be sorted by frame number.
		int n=readShort(spr,spr.chunkOffsets[CHUNK_HEADER]+0);
		final int numReused=readShort(spr,spr.chunkOffsets[CHUNK_HEADER]+2);

		spr.frameCount=n;

		spr.cachedFrameOffsets=new short[n];

		int offs=0;
		int iReus=0;
		int iEntry=spr.chunkOffsets[CHUNK_REUSED_FRAMES];
		int iframe=spr.chunkOffsets[CHUNK_FRAMES];
		for(int i=0;i<n;++i,++iframe)
		{
			if(iReus>=numReused||readShort(spr,iEntry+0)!=i)
			{
				spr.cachedFrameOffsets[i]=(short)offs;
				// Example: frames with 3, 2 and 4 regions, where frame 1 reuses frame 0, get
				// starts 0, none and 3; the copy below then gives frame 1 the start 0.
				offs+=(spr.rawData[iframe+0]&0x1F);
			}
			else
			{
				iEntry+=4;
				++iReus;
			}
		}

		// reused frames share the regions of another frame
		iEntry=spr.chunkOffsets[CHUNK_REUSED_FRAMES];
		for(int i=0;i<numReused;++i,iEntry+=4) spr.cachedFrameOffsets[readShort(spr,iEntry+0)]=spr.cachedFrameOffsets[readShort(spr,iEntry+2)];

		if(spr.chunkOffsets[CHUNK_FONT_DATA]>0)
		{
			short[] widths=new short[n];
			// Must run after the reuse copy, because frameWidth reads cachedFrameOffsets; widths
			// are cached only for sheets with font data.
			for(int i=0;i<n;++i) widths[i]=(short)(spr.frameWidth(i));
			spr.cachedFrameWidths=widths;
		}
	}
}
