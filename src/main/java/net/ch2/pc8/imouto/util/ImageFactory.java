/*
 * Caches surface images in a static map keyed by slash-separated path. loadAllPngFiles fills it
 * from a surface folder; on a miss, getImageData reads surfaces.txt beside the requested file,
 * caching each line as an Object[] composite description, then retries and falls back to the same
 * name numbered 0000. Callers must check whether they got ImageData or Object[].
 */
package net.ch2.pc8.imouto.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.swt.graphics.ImageData;

public class ImageFactory {
	private static TreeMap<String, Object> imageMap = new TreeMap<String, Object>();
	private static ImageFactory instance = new ImageFactory();
	private ImageFactory(){}
	public static ImageFactory getInstance(){
		return instance;
	}

	
	public static void loadAllPngFiles(final String imoutoDirectoryPath){
		File[] files = new File(imoutoDirectoryPath+"/surface").listFiles();
		// listFiles gives null when the folder is missing, which throws just like an empty folder.
		if(files == null || files.length == 0)
			throw new java.lang.IllegalArgumentException();
		String fileName;
		for(File file: files){
			if(file.getName().toLowerCase().endsWith(".png")){
				// Backslashes become slashes so keys match getImageData's normalised names.
				fileName = file.getPath().replaceAll("\\\\", "/");
				imageMap.put(fileName, new ImageData(file.toString()));
			}
		}
	}


	/**
	 * Returns either loaded ImageData, or an Object[] {base file, overlay file, x, y}
	 * described in surfaces.txt.
	 */
	public static Object getImageData(String fileName){
		Object data;
		fileName = fileName.replaceAll("\\\\", "/");
		if((data = imageMap.get(fileName)) != null){
			return data;
		}else{
			
			String name = fileName.replaceFirst("surface[0-9]{4}.png", "surfaces.txt");
			try(BufferedReader br = new BufferedReader(new FileReader(name))){
				String line;
				while((line = br.readLine()) != null){
					StringTokenizer tokenizer = new StringTokenizer(line, ",");
					// Each line is name,base,overlay,x,y; the three names replace the
					// surfaceNNNN.png part, so they resolve in the same folder.
					String putName = fileName.replaceFirst("surface[0-9]{4}.png", tokenizer.nextToken());
					String originalFileName = fileName.replaceFirst("surface[0-9]{4}.png", tokenizer.nextToken());
					String overLayFileName = fileName.replaceFirst("surface[0-9]{4}.png", tokenizer.nextToken());
					int px = Integer.parseInt(tokenizer.nextToken());
					int py = Integer.parseInt(tokenizer.nextToken());
					Debugger.debug("△"+putName+","+originalFileName+","+overLayFileName+","+px+","+py);

					imageMap.put(putName, new Object[]{originalFileName, overLayFileName, px, py});
				}
				
				Object cached = imageMap.get(fileName); 
				Debugger.debug(fileName+","+cached);
				if(cached != null){
					return cached;
				}
				
				// For example surface0012.png falls back to surface0000.png; the result is null if
				// that is not cached either.
				fileName = fileName.replaceFirst("[0-9]{4}(?=\\.png$)", "0000");
				
				return imageMap.get(fileName);
			}catch(FileNotFoundException e){
				fileName = fileName.replaceFirst("[0-9]{4}(?=\\.png$)", "0000");
				
				return imageMap.get(fileName);
			}catch(IOException e){
				e.printStackTrace();
				return null;
				
			}
		}
	}
}
