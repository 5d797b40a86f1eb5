package com.garvelin.utils.directorycache;

import com.garvelin.utils.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A {@link Set} implementation that uses a directory of files to store its contents.
 * Each of the files contains a marshaled representation of a single object.
 * When the set loads its first-order members they are each loaded from files
 * into an in-memory table.  Functions operate on the table.
 * <p>
 * This is a <b>persistent set</b> because the on-disk representation is
 * <i>not</i> merely a cache.  The assumption is that <b>this set is the
 * definitive list of contained objects</b>.
 * <p>
 * This class is thread safe. 
 * @param <T> The type of objects contained by this set (recursive types are not supported).
 */
public class DirectoryCacheSet<T> implements Set<T> {

	private String name;
	private File directory;
	private Map<T, File> items;
	private DirectoryCacheSerializer<T> serializer;
	private Comparator<T> comparator;

	DirectoryCacheSet(String name, File baseDirectory,
			DirectoryCacheSerializer<T> serializer) {
		this.name = name;
		this.directory = baseDirectory;
		this.serializer = serializer;
		this.items = new HashMap<T, File>();
		this.initialise();
	}

	private Set<T> getKeySet() {
		Set<T> set;
		if (comparator != null) {
			set = new TreeSet<T>(comparator);
			set.addAll(items.keySet());
		} else {
			set = new HashSet<T>(items.keySet());
		}
		return set;
	}

	/**
	 * @return The name of this cache - used to identify the cache to the
	 *         operating system.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The sub-directory which is used to store the cache's contents.
	 */
	public File getDirectory() {
		return directory;
	}

	void close() {
		this.items = null;
		this.directory = null;
	}

	private void initialise() {
		for (String filename : directory.list()) {
			File file = new File(directory, filename);
			try {
				loadObject(file);
			} catch (IOException e) {
				// Corrupt file, delete it
				file.delete();
			} catch (RuntimeException e) {
				// Something went wrong, delete the file
				file.delete();
			}
		}
	}
	private synchronized void loadObject(File file) throws IOException {
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.d(this, "Restoring object from file " + file);
		}
		String data = readFileContents(file);
		T object = serializer.deserializeObject(data);
		if (object != null) {
			items.put(object, file);
		} else { // shouldn't happen but could.
			try {
				Logger.e(this, "Failed to load item from cache - deleting " + file);
				file.delete();
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
		}
	}

	private String readFileContents(File file) throws IOException {
		FileReader reader = new FileReader(file);
		try {
			int count = 0;
			StringBuilder sb = new StringBuilder();
			while (true) {
				char[] buffer = new char[1024];
				int amount = reader.read(buffer);
				if (amount == -1) {
					break;
				}
				sb.append(buffer, 0, amount);
				count += amount;
			}
			if (count == 0) {
				throw new IOException(file + " does not contain any data");
			}
			return sb.substring(0, count);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	private String createUniqueFileName() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * @see java.util.Set#add(java.lang.Object)
	 */
	public synchronized boolean add(T object) {
		if (items.containsKey(object)) {
			return false;
		} else {
			String encoded = serializer.serializeObject(object);
			File file = new File(directory, createUniqueFileName());
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(this, "Persisting " + object + " to file " + file);
			}
			try {
				FileWriter fw = new FileWriter(file);
				try {
					fw.write(encoded);
				} finally {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			} catch (IOException e) {
				// Patchy but let's not propogate this.
				Logger.logException(e);
			}
			items.put(object, file);
			return true;
		}
	}

	/**
	 * @see java.util.Set#remove(java.lang.Object)
	 */
	public synchronized boolean remove(Object object) {
		if (items.containsKey(object)) {
			try {
				File persisted = items.get(object);
				if (Logger.DETAILED_FRAMEWORK) {
					Logger.d(this, "Removing object " + object + " and file "
							+ persisted);
				}
				if (!persisted.delete()) {
					IOException ex = new IOException(
							"Failed to delete log file on device: " + persisted);
					ex.fillInStackTrace();
					Logger.logException(ex);
				}
				return true;
			} finally {
				items.remove(object);
			}
		}
		return false;
	}

	/**
	 * @see java.util.Set#clear()
	 */
	public synchronized void clear() {
		if (Logger.DETAILED_FRAMEWORK) {
			Logger.d(this, "Flushing cache " + this);
		}
		items.clear();
		for (String filename : directory.list()) {
			File file = new File(directory, filename);
			// Note - there are no sub-directories that need deleting.
			file.delete();
		}
	}

	/**
	 * Set a Comparator for this set.  This will cause the data structure
	 * stored internally to change and will impact the performance profile
	 * of the set.
	 * @param sorter
	 */
	public synchronized void setSortOrder(Comparator<T> sorter) {
		this.comparator = sorter;
		if (sorter == null) {
			Map<T, File> unsorted = new HashMap<T, File>(items);
			items = unsorted;
		} else {
			Map<T, File> sorted = new TreeMap<T, File>(sorter);
			sorted.putAll(items);
			items = sorted;
		}
	}

	/**
	 * @see java.util.Set#addAll(java.util.Collection)
	 */
	public synchronized boolean addAll(Collection<? extends T> collection) {
		boolean wasChanged = false;
		for (T item : collection) {
			wasChanged |= add(item);
		}
		return wasChanged;
	}

	/**
	 * @see java.util.Set#contains(java.lang.Object)
	 */
	public synchronized boolean contains(Object object) {
		return items.containsKey(object);
	}

	/**
	 * @see java.util.Set#containsAll(java.util.Collection)
	 */
	public synchronized boolean containsAll(Collection<?> collections) {
		return items.keySet().containsAll(collections);
	}

	/**
	 * @see java.util.Set#isEmpty()
	 */
	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * @see java.util.Set#iterator()
	 */
	public synchronized Iterator<T> iterator() {
		return getKeySet().iterator();
	}

	public synchronized T getFirstMember() {
		return iterator().next();
	}
	
	/**
	 * @see java.util.Set#removeAll(java.util.Collection)
	 */
	public synchronized boolean removeAll(Collection<?> collection) {
		boolean removedAny = false;
		for (Object object : collection) {
			removedAny |= remove(object);
		}
		return removedAny;
	}

	/**
	 * @see java.util.Set#retainAll(java.util.Collection)
	 */
	public synchronized boolean retainAll(Collection<?> collection) {
		// Collect the items to drop first, then remove them via removeAll,
		// so the key set isn't modified while it is being read.
		Set<Object> set = new HashSet<Object>(items.keySet());
		set.removeAll(collection);
		return this.removeAll(set);
	}

	/**
	 * @see java.util.Set#size()
	 */
	public synchronized int size() {
		return items.size();
	}

	/**
	 * @see java.util.Set#toArray()
	 */
	public synchronized Object[] toArray() {
		return getKeySet().toArray();
	}

	/**
	 * @see java.util.Set#toArray(Object[])
	 */
	public synchronized <U> U[] toArray(U[] array) {
		return getKeySet().toArray(array);
	}

	@Override
	public String toString() {
		return (items == null)
				? "DirectoryCacheSet [Closed]"
				: "DirectoryCacheSet [Name=" + name + ", " + size()
						+ " items, using " + directory + "]";
	}

}
