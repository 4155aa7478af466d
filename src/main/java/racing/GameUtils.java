/*
 * Holds shared game state in static fields, plus helpers that store settings in RMS, format race
 * times and wrap text to a pixel width. The static initializer creates the SoundManager. Its
 * constructor reads its settings back through readRecord, so the first use of this class also
 * loads the sound settings. wrapText needs maxTextWidth to be set first. It uses findWordBreaks to
 * split text at spaces, full-width commas and newlines.
 */
package racing;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameUtils
{

	/** ширина текстотого поля, отведенная для текста, размер в пикселях */
	public static int maxTextWidth;
	public static int screenHeight;
	/** загрузчик ресурсов */
	public static GameScreen resources = null;
	public static int driverCount = 5;
	/** Main midlet */
	public static Main midlet;
	public static SoundManager sound;

	private static void reset(String defLanguage)
	{
		
	}
	
	static
	{
		reset("");
		
		sound = SoundManager.getInstance();		
	}
	/** читает запись из RMS */
	public static byte[] readRecord( String recordName )
	{
		RecordEnumeration recordEnumeration= null;
		RecordStore rs= null;
		byte[] record = null;

		try
		{
			// false means a missing store is not created. The resulting RecordStoreException is
			// caught, and null is returned.
			rs = RecordStore.openRecordStore(recordName, false);
				
			recordEnumeration= rs.enumerateRecords(null, null, false);
			// Only the first record the enumeration yields is read, and with no filter or
			// comparator the order is not defined. So readRecord and writeRecord agree only while
			// each store holds one record.
			if( recordEnumeration.hasNextElement() )
			{
				int ID = recordEnumeration.nextRecordId();

				record = rs.getRecord(ID);
				// The finally block still closes the store before this value is returned.
				return record;
			}
		}
		catch( RecordStoreException ex2 )
		{
		}
		finally
		{
			try
			{
				if( rs != null )
				{
					rs.closeRecordStore();
				}
			}
			catch( RecordStoreException e )	{}
		}
		
		return record;
	}
		
	/** записываем запись в RMS */
	public static void writeRecord( String recordName, byte[] data )
	{
		System.gc();
		
		RecordStore recordStore = null;
		try
		{
			// true creates the store on the first save. Any exception other than
			// RecordStoreException, such as a null data array, propagates after the store is
			// closed.
			recordStore = RecordStore.openRecordStore(recordName, true);
					
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			// Overwrites the first record if one exists and otherwise adds one, so repeated saves
			// keep a single record.
			if( recordEnumeration.hasNextElement() )
			{
				int ID= recordEnumeration.nextRecordId();
				recordStore.setRecord(ID, data, 0, data.length);
			}
			else
			{
				recordStore.addRecord(data, 0 , data.length);
			}	
		}
		catch( RecordStoreException e )
		{
		}	
		finally
		{
			try
			{
				if( recordStore != null )
				{
					recordStore.closeRecordStore();
				}
			}
			catch( RecordStoreException e ) { }
		}	
	}

	
	/**
	 * time is in milliseconds. For example, 83456 gives 1 minute, 23 seconds and tenths digit 4,
	 * so "1:23:4". Seconds are zero-padded; minutes are not.
	 */
	public static String formatTime(int time)
	{
		int min = time / 60000;
		int sec = (time % 60000) / 1000;
		int mSec = ((time / 100) % 10);

		StringBuffer timeBuffer = new StringBuffer();
		timeBuffer.append(min);
		timeBuffer.append(':');
		if (sec <= 9)
		{
			timeBuffer.append('0');
		}
		timeBuffer.append(sec);
		timeBuffer.append(':');

		timeBuffer.append(mSec);

		return timeBuffer.toString();
	}
	
   /**
    * проверяет, поместится ли данный текст в область писания, вставляет туда
    * знаки переноса строки и возвращает новый текст
    * @param text
    * @return текст
    */
   public static String wrapText( String text )
   {
	   Font defaultFont = Font.getDefaultFont();
	   // Text already narrower than maxTextWidth is returned unchanged.
	   if( defaultFont.stringWidth(text) < maxTextWidth ) return text;
	   
	   StringBuffer textBuffer = new StringBuffer(text);
	   
	   int[] wordBreaks = findWordBreaks(textBuffer);
	   // With no separator there is nowhere to break, so the text is returned unwrapped even if it
	   // is too wide.
	   if (wordBreaks == null) return text;

	   StringBuffer newStr = new StringBuffer("");
	   StringBuffer tempString = new StringBuffer("");

	   int curLineSize = 0;

	   int i;
	   // Each chunk runs from one break to the next, so every chunk after the first begins with
	   // its separator character.
	   for (i = 0; i < wordBreaks.length-1; i++)
	   {
		   tempString.setLength(0);
		   
		   for (int j = wordBreaks[i]; j<wordBreaks[i+1]; j++)
		   {
			   tempString.append(textBuffer.charAt(j));
		   }
		   
		   int wordWidth = defaultFont.stringWidth(tempString.toString());
		   
		   
		   // A chunk that would overflow the line starts a new one, and its leading separator is
		   // replaced by '\n'. The first chunk and chunks holding a newline never trigger this.
		   if (i > 0 && (curLineSize+wordWidth) > maxTextWidth && tempString.toString().indexOf('\n')==-1)
		   {
			   tempString.delete(0, 1);
			   newStr.append('\n');
			   curLineSize = 0;
		   }
		   
		   curLineSize += wordWidth;
			
		   newStr.append(tempString.toString().toCharArray());
			
			
		   // A chunk containing a newline has already started a new line, so the running width
		   // restarts from this chunk's width.
		   if (tempString.toString().indexOf('\n') != -1)
		   {
			   curLineSize = wordWidth;
		   }
	   }
	   
	   return newStr.toString();
	   
   }
   
   /**
    * Returns 0, then the index of every space, full-width comma and newline, then the text length.
    * For "ab cd\nef" that is {0, 2, 5, 8}. Returns null when there is no separator.
    */
   private static int[] findWordBreaks(StringBuffer text)
   {
	   int breakCount = 0;
	   int offset = 0;
	   int offsetNew = 0;
	   
	   String str = text.toString();
	   
	   // This first pass only counts separators, taking the nearest one after offset each time, to
	   // size the result array.
	   while (offset < text.length())
	   {
		   int a = str.indexOf(' ', offset);
		   int b = str.indexOf('，', offset);
		   if (b != -1 && (a == -1 || b < a))
		   {
			   a = b;
		   }
		   int c = str.indexOf('\n', offset);
		   
		   if (a == -1  && c == -1)
		   {
			   break;
		   }
		   else if (a == -1)
		   {
			   offsetNew = c;
		   }
		   else if (c == -1)
		   {
			   offsetNew = a;
		   }
		   else if (a<c)
		   {
			   offsetNew = a;
		   }
		   else
		   {
			   offsetNew = c;
		   }

		   breakCount++;
		   offset = offsetNew+1;

	   }
	   
	   if (breakCount == 0)
	   {
		   return null;
	   }
	   
	   // The two extra slots hold the start 0 and the end text.length().
	   int[] res = new int[(breakCount+2)];
	   res[0] = 0;
	   int q = 1;
	   for (int i=0;i<text.length();i++)
	   {
		   char ch = text.charAt(i);
		   
		   if ((ch == ' ') || (ch == '\n') || (ch == '，'))
		   {
			   res[q] = i;
			   q++;
		   }
	   }
	   
	   res[q] = text.length();
	   return res;
   }

}
