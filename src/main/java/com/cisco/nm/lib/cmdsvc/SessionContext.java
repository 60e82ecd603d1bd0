/*
 * Keeps a per-caller stack of mode-changing operations on top of a Session that several contexts
 * may share, and drives the device so the session's own stack matches this context's stack before
 * each operation. invoke() serializes on the session, then refreshes the connection, levels the
 * two stacks by reverting or reissuing operations, runs the operation, and pushes any state change
 * onto both stacks. In record mode each OpSend response is saved under a path built from the
 * device address, the chain of mode commands and the command itself, either in a directory or in a
 * zip archive shared through two static maps. In playback mode responses are read back from a zip
 * file, a directory or classpath resources, and no device commands are issued. The constructor
 * resolves the record/playback target and registers a shutdown hook; reverting the root connect op
 * in the last context of a session closes that target.
 */
package com.cisco.nm.lib.cmdsvc;

import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.util.Str;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class SessionContext
{
	/**
	 * Identifier shown in log messages.
	 */
	int _id;
	/**
	 * Shared session whose _usage counts the contexts holding it; each constructor adds one and
	 * reverting a connect op removes one.
	 */
	Session _session;

	/**
	 * Local view of the mode chain, from the root connect op at the bottom to the current mode at
	 * the top; the session's stack is levelled to match it before each operation.
	 */
	Stack _stack;
	/**
	 * Both flags are read from Env when the context is built; where both are set, playback is
	 * checked first everywhere, so it wins.
	 */
	boolean _playback = Env._Playback;
	boolean _record = Env._Record;
	InitData _idata;
	/**
	 * Its runtime type selects the I/O path: ZipFile, File directory or String resource root in
	 * playback; ZipOutputStream or File directory in record; null once closed.
	 */
	Object _playRecPath;

	// sessions recording into the same zip archive share its stream (archive File -> ZipOutputStream);
	// the last of them to close finishes it (ZipOutputStream -> Set of those sessions)
	static HashMap _zipStreams = new HashMap();
	static HashMap _zipUsers = new HashMap();

	LogWrapper log;

	/**
	 * Resolves the playback or record target at construction, wrapping any IOException from that
	 * step in a CmdSvcException.
	 */
	SessionContext(int id, Session session, InitData idata) throws CmdSvcException
	{
		_id = id;
		_session = session;
		_idata = idata;
		++_session._usage;
		_stack = new Stack();
		log = LogWrapper.instance(this);

		if (_playback)
		{
			if (Env._dbg) { log.debug("SessionContext in playback mode"); }
			try
			{
				setPlayRecPath();
			}
			catch(IOException e)
			{
				if (Env._err) { log.printStackTrace(e); }
				throw new CmdSvcException(e);
			}
		}
		else if (_record)
		{
			if (Env._dbg) { log.debug("SessionContext in record mode"); }
			try
			{
				setPlayRecPath();
			}
			catch(IOException e)
			{
				if (Env._err) { log.printStackTrace(e); }
				throw new CmdSvcException(e);
			}
		}
	}

	/**
	 * Turns Env._CliImage into _playRecPath, creating directories and files as needed for
	 * recording, and throws when the target is missing, unreadable or unwritable.
	 */
	protected void setPlayRecPath()
	throws IOException, CmdSvcException
	{
		if (Env._trace) { log.trace("setPlayRecPath()"); }
		String cliimg = Env._CliImage;
		if (cliimg != null)
		{
			// Backslashes become forward slashes so that the lastIndexOf("/") split below also
			// works on Windows-style paths.
			cliimg = cliimg.replace('\\', '/');
		}

		if (Env._dbg)
		{
			log.debug("CliImage path: " + cliimg);
		}
		_idata._ip.getHostAddress();

		if (_playback)
		{
			if (cliimg != null)
			{
				File f = new File(cliimg);
				try { log.verbose("cliimg = " + f.getCanonicalPath()); }
				catch (Exception ex) { if (Env._err) { ex.printStackTrace(); } }
				if (cliimg.endsWith(".zip"))
				{
					if (f.isFile())
					{
						if (f.canRead())
						{
							_playRecPath = new ZipFile(f, ZipFile.OPEN_READ);
							if (Env._dbg)
								log.debug("_playRecPath set to zip file: "+_playRecPath);
						}
						else
						{
							throw new CmdSvcException("Cannot read "+f);
						}
					}
					else
					{
						throw new CmdSvcException(f+" is not a normal file");
					}
				}
				else if (f.isDirectory())
				{
					_playRecPath = f;
					if (Env._dbg)
						log.debug("_playRecPath set to directory: "+_playRecPath);
				}
				else
				{
					throw new CmdSvcException(f+" is not a zip file & not a directory");
				}
			}
			else
			{
				// With no image in playback, an empty root makes lookups like "/" + subpath + "/"
				// + filename, which getResourceAsStream treats as absolute classpath paths.
				_playRecPath = "";
				if (Env._dbg)
					log.debug("_playRecPath set to resource string: "+_playRecPath);
			}
		}
		else if (_record)
		{
			if (cliimg == null)
			{
				throw new CmdSvcException("No CLI Image path specified");
			}
			if (cliimg.endsWith(".zip"))
			{
				String path;
				String filename;
				// A bare name such as "rec.zip" is placed in the working directory; "out/rec.zip"
				// splits into directory "out" and file "rec.zip".
				if (cliimg.indexOf("/") == -1)
				{
					path = System.getProperty("user.dir");
					if (Env._dbg)
					{
						log.debug("No directory path; using current directory:" + path);
					}
					filename = cliimg;
				}
				else
				{
					path = cliimg.substring(0, cliimg.lastIndexOf("/"));
					filename = cliimg.substring(cliimg.lastIndexOf("/") + 1);
				}

				File dir = new File(path);
				if (dir.exists() || dir.mkdirs())
				{
					File f = new File(dir, filename);
					if (f.exists() || f.createNewFile())
					{
						if (f.canWrite())
						{
							// Lookup, creation and registration happen under one lock so two
							// sessions recording to the same archive cannot each open their own
							// stream.
							synchronized (_zipStreams)
							{
								// Keyed by canonical file so that different spellings of the same
								// path share one stream; a new FileOutputStream without append
								// truncates any existing archive.
								ZipOutputStream zostream = (ZipOutputStream) _zipStreams.get(f.getCanonicalFile());
								if (zostream == null)
								{
									zostream = new ZipOutputStream(new FileOutputStream(f));
									zostream.setMethod(ZipOutputStream.DEFLATED);
									_zipStreams.put(f.getCanonicalFile(), zostream);
									_zipUsers.put(zostream, new HashSet());
								}
								((Set) _zipUsers.get(zostream)).add(_session);
								_playRecPath = zostream;
							}
							if (Env._dbg)
							{
								log.debug("_playRecPath set to ZipOutputStream: " + f);
							}
						}
						else
						{
							throw new CmdSvcException("Unable to write to zip file: " + f);
						}
					}
					else
					{
						throw new CmdSvcException("Unable to create zip file: " + f);
					}
				}
				else
				{
					throw new CmdSvcException("Unable to create directory: " + dir);
				}
			}
			else
			{
				// Any non-.zip image is treated as a directory root for recorded files and is
				// created if absent.
				File f = new File(cliimg);
				if (f.exists())
				{
					if (!f.isDirectory())
					{
						throw new CmdSvcException(f + " is not a directory");
					}
				}
				else if (!f.mkdirs())
					throw new CmdSvcException("Unable to create directory: " + f);

				if (f.canWrite())
				{
					_playRecPath = f;
					if (Env._dbg)
					{
						log.debug("Set _playRecPath to directory: " + f);
					}
				}
				else
				{
					throw new CmdSvcException("Unable to write to directory: " + f);
				}
			}
		}
		else
		{
			throw new CmdSvcException("setPlayRecPath() called when not in playback/record mode");
		}

		// install the shutdown hook
		ShutdownHook sh = new ShutdownHook(this);
		// One hook is registered for each context that resolves a target; child contexts built
		// from a parent do not register their own.
		Runtime.getRuntime().addShutdownHook(sh);
	}

	/**
	 * Child context sharing the parent's session and target; the stack is cloned so later pushes
	 * and pops here leave the parent's stack untouched.
	 */
	SessionContext(int id, SessionContext parent)
	{
		_id = id;
		_session = parent._session;
		++_session._usage;
		_stack = (Stack)parent._stack.clone();
		_idata = parent._idata;
		_playRecPath = parent._playRecPath;

		log = LogWrapper.instance(this);
	}

	/**
	 * Returns the current mode op (top of the local stack) without removing it; an empty stack is
	 * an error.
	 */
	OpStateChange peek()
	throws CmdSvcException
	{
		if (Env._trace) { log.trace("In peek()"); }
		if (_stack != null && !_stack.empty())
		{
			return (OpStateChange) _stack.peek();
		}
		throw new CmdSvcException("SessionContext.peek() called with empty stack");
	}

	/**
	 * Runs one operation for this context; state-changing results are reflected in both stacks,
	 * and send results are recorded or replayed depending on the mode.
	 */
	Response invoke(Op op)
	throws CmdSvcException
	{
		// A connect op with a parent id gets an immediate response without touching the session or
		// either stack.
		if ( (op instanceof OpConnect) && ((OpConnect)op)._parentId != 0 )
			return new Response(op);

		Response r = null;
		// All contexts of one session lock the same object, since levelling moves the shared
		// device between modes.
		synchronized(_session)
		{
			// Outside playback, accessors bypass refresh and levelling entirely; in playback they
			// fall through to the checks below.
			if (op instanceof OpAccessor && !_playback)
				return op.invoke(_session);

			if (op instanceof OpConnect)
			{
				// If the session is already connected, a fresh context adopts the session's root
				// connect op instead of connecting again; a context that already has entries is
				// refused.
				if (!_session._stack.empty())
				{
					if (_stack.empty())
					{
						_stack.push(_session._stack.elementAt(0));
						return new Response(op);
					}
					throw new CmdSvcException("Connect called on connected session");
				}
			}
			else
			{
				// Every non-connect op first restores the connection and moves the device into
				// this context's mode; levelStacks throws if either stack is empty, so a connect
				// must come first.
				refresh();
				levelStacks();
			}

			if (op instanceof OpRevert)
			{
				return revert();
			}

			if (_playback)
			{
				// Playback connect seeds each stack only when it is empty, so repeated connects do
				// not stack duplicate roots.
				if (op instanceof OpConnect)
				{
					if (_session._stack.empty())
					{
						_session._stack.push(op);
					}
					if (_stack.empty())
					{
						_stack.push(op);
					}
					return new Response(op);
				}
				// In playback a state change is recorded on both stacks without contacting the
				// device.
				if (op instanceof OpStateChange)
				{
					_stack.push(op);
					_session._stack.push(op);
					return new Response(op);
				}
				if (op instanceof OpSend)
				{
					// answer from the recorded output
					OpSend tmpOp = (OpSend) op;
					try
					{
						r = getResponseFromFile(tmpOp);
					}
					catch (IOException e)
					{
						if (Env._err) { log.printStackTrace(e); }
						throw new CmdSvcException(e);
					}

					// The replayed text is also copied to the op's output stream when one was
					// given, encoded with the platform default charset.
					OutputStream ostream = tmpOp._ostream;
					if (ostream != null)
					{
						try
						{
							ostream.write(r.data.getBytes());
							ostream.flush();
						}
						catch (IOException e)
						{
							if (Env._err) { log.printStackTrace(e); }
							throw new CmdSvcException(e.toString());
						}
					}

					return r;
				}

				if (Env._dbg)
				{
					log.debug("Cannot process " + op + " in playback mode");
				}
				return new Response(op);
			}

			if (op instanceof OpDeliver)
			{
				// Deliveries are only allowed in live mode; both recording and playback reject
				// them.
				if (_record)
				{
					throw new CmdSvcException("Attempt to send a deliver() during record");
				}
				if (_playback)
				{
					throw new CmdSvcException("Attempt to send a deliver() during playback");
				}

				if (Env._dbg) { log.debug("\n\n\n--->\n\tWe got an OpDeliver!!!\n--->\n\n\n"); }

				// snapshot the local stack
				Object[] ops = _stack.toArray();

				// record the current device prompt
				String oldPrompt = _session._prompt;

				// do the delivery and save the response
				r = op.invoke(_session);

				// compare with the new device prompt
				if (_session._prompt.equals(oldPrompt))
				{
					if (Env._dbg) { log.debug("Prompt did not change before/after a deliver, continuing..."); }
					
				}

				// do a re-connect *if the prompt actually changed*
				// before/after the deliver.
				else
				{
					if (Env._err) { log.error("Prompt changed before/after a deliver, re-establishing session."); }

					// close to return to a root prompt
					// and clear the stack,
					_session.close();
					// After closing, the session stack is rebuilt from the snapshot by invoking
					// each op in bottom-to-top order.
					_session._stack.clear();

					// allow us to do the term commands again.
					_session._setTermSucceeded = false;

					// do each op again -- to return
					// to the prompt context we were
					// in before the delivery.
					for (int i = 0; i < ops.length; i++)
					{
						OpStateChange opsc = (OpStateChange)ops[i];
						// allow us to "re-visit" but not
						// re-compare prompts
						opsc._prompt = null;
						opsc.invoke(_session);
						_session._stack.push(opsc);
					}
				}

				return r;
			}

			if (Env._ver) { log.verbose("Right before op.invoke("+_session+")"); }
			// Live path for everything not handled above; the response is returned after any stack
			// updates.
			r = op.invoke(_session);
			if (op instanceof OpSend)
			{
				// Only OpSend results are written, under the path derived from the current local
				// stack.
				if (_record)
				{
					try
					{
						writeToFile(r);
					}
					catch (IOException e)
					{
						if (Env._err) { log.printStackTrace(e); }
						throw new CmdSvcException(e);
					}
				}
			}
			if (op instanceof OpStateChange)
			{
				// A replacing submode swaps out the previous submode instead of nesting; the
				// popped op must be an OpEnterSubmode and the same op on both stacks.
				if ( (op instanceof OpEnterSubmode) && ((OpEnterSubmode)op)._replace)
				{
					OpStateChange op1 = (OpStateChange) _stack.pop();

					// the replaced mode must itself be a submode
					if (!(op1 instanceof OpEnterSubmode))
					{
						throw new CmdSvcException("enterSubmode() called with replacePrevMode" +
								"  == true, without previous call to enterSubmode()");
					}

					// make sure we are popping the exact same op object
					OpStateChange op2 = (OpStateChange) _session._stack.pop();

					if (!op1.equals(op2))
					{
						throw new CmdSvcException("Session's Op("+op2+") doesn't match " +
								"SessionContext's Op("+op1+") when trying to replace submodes");
					}
					if (Env._dbg)
						log.debug("Replaced Submode: {"+op1+"} -> {"+op+"}");

				}

				// Pushing onto both stacks keeps them level after the call.
				_stack.push(op);
				_session._stack.push(op);
			}
		}
		return r;
	}

	protected String getSubPath(OpSend op)
	{
		String subpath = _idata._ip.getHostAddress();

		Iterator iter = _stack.iterator();
		while (iter.hasNext())
		{
			if (!subpath.endsWith("/"))
			{
				subpath += "/";
			}

			OpStateChange tmpOp = (OpStateChange) iter.next();
			// don't add the connect op to the subpath
			if (!(tmpOp instanceof OpConnect))
				subpath += tmpOp._invokeCmd.replace(' ', '_');
		}

		return subpath;
	}

	/**
	 * File name is the command with spaces turned into underscores and then passed through
	 * Str.fsEscaped; for example, "show version" becomes "show_version" before escaping.
	 */
	protected String getFilename(OpSend op)
	{
		String filename = op._cmd.replace(' ', '_');
		filename = Str.fsEscaped(filename);
		return filename;
	}

	/**
	 * Reads the recorded response for a send op, using the same sub-path and file name as
	 * writeToFile, so a recording made with one stack replays only under the same mode chain.
	 */
	protected Response getResponseFromFile(OpSend op)
	throws IOException, CmdSvcException
	{
		if (Env._trace) { log.debug("getResponseFromFile('" + op._cmd + "')"); }
		if (_playback)
		{
			ByteArrayOutputStream baostream = new ByteArrayOutputStream();
			String subpath = getSubPath(op);
			String filename = getFilename(op);

			if (_playRecPath instanceof ZipFile)
			{
				ZipFile zf = (ZipFile) _playRecPath;
				// The entry name has the same form as in writeToFile, so the exact string must
				// match, including any doubled slash.
				ZipEntry ze = zf.getEntry(subpath+"/"+filename);
				if (ze != null)
				{
					if (Env._dbg)
					{
						log.debug("Retrieving ZipEntry: " + ze);
					}
					long entryLen = ze.getSize();
					InputStream istream = zf.getInputStream(ze);
					if (istream != null)
					{
						try
						{
							byte[] buf = new byte[ 4096 ];
							int count = 0;
							// Reads exactly the entry's declared size, each request capped at the
							// remaining count and the 4096-byte buffer; for example, 10000 bytes
							// are requested as 4096, 4096 and 1808.
							while (count < entryLen)
							{
								int len = ((entryLen - count) > buf.length)
											? buf.length : (int)(entryLen - count);
								int i = istream.read(buf, 0, len);
								count += i;
								baostream.write(buf, 0, i);
							}
							istream.close();
						}
						catch (IOException e)
						{
							if (Env._err) { log.printStackTrace(e); }
							throw new CmdSvcException(e);
						}
					}
					else
					{
						throw new CmdSvcException("Unable to get InputStream for ZipEntry: " + ze);
					}
				}
				else
				{
					throw new CmdSvcException("ZipEntry '" + subpath + " not found.");
				}
			}
			else if (_playRecPath instanceof File)
			{
				// Directory layout is root/sub-path/file name, the same as the directory branch of
				// writeToFile.
				File dir = new File((File) _playRecPath, subpath);
				File f = new File(dir, filename);
				if (f.exists())
				{
					if (f.canRead())
					{
						if (Env._dbg)
						{
							log.debug("Retrieving recorded file: " + f);
						}
						InputStream istream = null;
						try
						{
							istream = new FileInputStream(f);
						}
						catch (FileNotFoundException e)
						{
							if (Env._err) { log.printStackTrace(e); }
							throw new CmdSvcException(e);
						}

						try
						{
							byte[] buf = new byte[ 4096 ];
							while (istream.available() > 0)
							{
								int count = istream.read(buf);
								baostream.write(buf, 0, count);
							}
							istream.close();
						}
						catch (IOException e)
						{
							if (Env._err) { log.printStackTrace(e); }
							throw new CmdSvcException(e);
						}
					}
					else
					{
						throw new CmdSvcException("Unable to read from file: " + f);
					}
				}
				else
				{
					throw new CmdSvcException(f + " does not exist");
				}
			}
			else if (_playRecPath instanceof String)
			{
				// Resource lookups use Class.getResourceAsStream, which resolves the leading "/"
				// from the classpath root.
				String path = ( (String)_playRecPath ) + "/"+subpath+"/"+filename;
				InputStream istream = getClass().getResourceAsStream(path);
				if (istream != null)
				{
					if (Env._dbg)
					{
						log.debug("Retrieving recorded file as resource stream: " + path);
					}

					try
					{
						byte[] buf = new byte[4096];
						int count;
						while ( (count = istream.read(buf)) >= 0)
						{
							baostream.write(buf, 0, count);
						}
						istream.close();
					}
					catch (IOException e)
					{
						if (Env._err) { log.printStackTrace(e); }
						throw new CmdSvcException(e);
					}
				}
				else
				{
					throw new CmdSvcException("Unable to get resource for " + path);
				}
			}
			else
			{
				throw new CmdSvcException("In playback mode _playRecPath is class: "+_playRecPath.getClass().getName());
			}
			if (Env._ver) { log.verbose("----- output from getResponseFromFile( '"+subpath+"' -----"); }
			if (Env._ver) { log.verbose(baostream.toString()); }
			if (Env._ver) { log.verbose("--------------------------------------------------"); }
			// The collected bytes are decoded with the platform default charset.
			return new Response(baostream.toString(), op);
		}
		else
		{
			throw new CmdSvcException("getResponseFromFile() called when not in playback mode");
		}
	}

	/**
	 * Stores a send response under the sub-path and file name derived from its op and the current
	 * local stack.
	 */
	protected void writeToFile(Response r)
	throws IOException, CmdSvcException
	{
		if (Env._trace) { log.trace("writeToFile()"); }
		if (_record)
		{
			String subpath = getSubPath( (OpSend)r._op );
			String filename = getFilename( (OpSend) r._op );

			if (_playRecPath == null)
			{
				throw new CmdSvcException("_playRecPath == null");
			}
			if (_playRecPath instanceof ZipOutputStream)
			{
				ZipOutputStream zostream = (ZipOutputStream)_playRecPath;
				ZipEntry ze = new ZipEntry(subpath+"/"+filename);

				if (Env._dbg)
				{
					log.debug("Writing to ZipEntry: " + ze);
				}
				// Size and CRC are computed from the full data and set on the entry before it is
				// written.
				byte[] data = r.data.getBytes();
				CRC32 crc = new CRC32();
				crc.update(data);
				ze.setSize(data.length);
				ze.setTime(System.currentTimeMillis());
				ze.setCrc(crc.getValue());
				// Several sessions may share this stream, so opening an entry, writing it and
				// closing it are done under one lock to keep entries from interleaving.
				synchronized (zostream)
				{
					try
					{
						zostream.putNextEntry(ze);
					}
					catch (ZipException z)
					{
						// the same command in the same mode is recorded already; an entry is written once
						if (z.getMessage().indexOf("duplicate entry") == -1)
							throw z;
						return;
					}
					zostream.write(data, 0, data.length);
					zostream.closeEntry();
				}
			}
			else if (_playRecPath instanceof File)
			{
				File dir = new File((File) _playRecPath, subpath);
				if (dir.exists() || dir.mkdirs())
				{
					File f = new File(dir, filename);
					if (f.exists() || f.createNewFile())
					{
						if (f.canWrite())
						{
							if (Env._dbg)
							{
								log.debug("Writing to file: " + f);
							}
							// In directory mode an existing file is overwritten, so the latest
							// response for a command wins; in zip mode the first one wins, as a
							// duplicate entry is skipped.
							OutputStream ostream = new BufferedOutputStream(new FileOutputStream(f));
							ostream.write(r.data.getBytes());
							ostream.close();
						}
						else
						{
							throw new CmdSvcException("Unable to write to file: " + f);
						}
					}
					else
					{
						throw new CmdSvcException("Unable to create file: " + f);
					}
				}
				else
				{
					throw new CmdSvcException("Unable to make directory:" + dir);
				}
			}
			else
			{
				throw new CmdSvcException("In record mode _playRecPath is class: "+_playRecPath.getClass().getName());
			}
		}
		else
		{
			throw new CmdSvcException("writeToFile() called when not in record mode");
		}
	}

	/**
	 * Releases the target: a playback ZipFile is closed; a shared record stream is finished only
	 * by the last session using it; directories need no action.
	 */
	synchronized void closePlayRecPath()
	throws CmdSvcException
	{
		if (Env._trace) { log.trace("closePlayRecPath()"); }
		if (_playback)
		{
			if (_playRecPath instanceof ZipFile)
			{
				try
				{
					((ZipFile)_playRecPath).close();
				}
				catch (IOException e)
				{
					if (Env._err) { log.printStackTrace(e); }
					throw new CmdSvcException(e);
				}
			}
			else if (_playRecPath instanceof File)
			{
			}
		}
		else if (_record)
		{
			if (_playRecPath instanceof ZipOutputStream)
			{
				if (Env._dbg)
				{
					log.debug("Closing ZipOutputStream");
				}
				try
				{
					synchronized (_zipStreams)
					{
						// another session still records into this archive: leave it open
						Set users = (Set) _zipUsers.get(_playRecPath);
						// The stream is left open if this session was not registered or other
						// sessions remain. For example, with sessions A and B, closing A leaves
						// {B} and returns early; closing B empties the set, so the archive is
						// finished.
						if (users != null && (!users.remove(_session) || !users.isEmpty()))
						{
							_playRecPath = null;
							return;
						}
						_zipUsers.remove(_playRecPath);
						// Removes the map entry by value, since the canonical file used as its key
						// is not kept here.
						_zipStreams.values().remove(_playRecPath);
					}
					synchronized (_playRecPath)
					{
						((ZipOutputStream)_playRecPath).finish();
					}
				}
				catch (ZipException z)
				{
					// an empty archive is not an error, it just means
					// that nothing was added -- we'll just ignore it
					if (z.getMessage().indexOf("must have at least one entry") == -1)
					{
						if (Env._err) { log.printStackTrace(z); }
						throw new CmdSvcException(z);
					}
				}
				catch (IOException e)
				{
					if (Env._err) { log.printStackTrace(e); }
					throw new CmdSvcException(e);
				}
			}
			else if (_playRecPath instanceof File)
			{
			}
		}
		else
		{
			throw new CmdSvcException("closePlayRecPath() called; not playback/record mode");
		}

		// Reached on every successful path, so a later close sees a null target.
		_playRecPath = null;
	}

	/**
	 * Undoes the top mode of this context: pops both stacks, which must hold the same op, reverts
	 * it on the device outside playback, and then checks that the prompt matches the new top.
	 */
	protected Response revert()
	throws CmdSvcException
	{
		if (Env._trace) { log.trace("<SessionContext:"+_id+">In revert()"); }
		if (!_stack.empty() && !_session._stack.empty())
		{
			// verify the correct stacks
			OpStateChange sOp = (OpStateChange) _session._stack.pop();
			OpStateChange lOp = (OpStateChange) _stack.pop();
			if (!sOp.equals(lOp))
			{
				throw new CmdSvcException("OpStateChange mismatch in revert()");
			}
			// The root connect may only be reverted once it is the last entry on both stacks.
			// While other contexts still use the session, the connect op is pushed back so they
			// stay connected; the last user disconnects, or in playback or record mode only closes
			// the target.
			if (sOp instanceof OpConnect)
			{
				--_session._usage;

				if (_stack.empty() && _session._stack.empty())
				{
					if (_session._usage < 1)
					{
						if (_playback || _record)
						{
							closePlayRecPath();
						}
						else
						{
							// revert the session
							return sOp.revert(_session);
						}
					}
					else
					{
						// put the pop'ed root op back on the stack
						// and return peacefully
						_session._stack.push(sOp);
					}
					return new Response(sOp);
				}
				else
				{
					String msg = "close() called without an empty stack";
					throw new CmdSvcException(msg);
				}
			}

			Response r;
			if (_playback)
			{
				r = new Response(sOp);
			}
			else
			{
				r = sOp.revert(_session);
			}

			// The device prompt must now match the prompt recorded by the mode that is again on
			// top of this context's stack.
			OpStateChange op = (OpStateChange) _stack.peek();

			if (!_playback)
				verifyPrompt(op);

			if (Env._dbg)
			{
				log.debug("<SessionContext:"+_id+">"+"revert() returning successfully");
			}
			return r;
		}
		else
		{
			throw new CmdSvcException("revert() called with empty stack");
		}
	}

	/**
	 * Compares the session's current prompt with the prompt recorded on the op; a mismatch or a
	 * null recorded prompt throws.
	 */
	protected void verifyPrompt(OpStateChange op) throws CmdSvcException
	{
		if (op._prompt != null)
		{
			if (!_session._prompt.equals(op._prompt))
			{
				String msg = "OpStateChange prompt mismatch:"
						+ "\n\texpected == '" + op._prompt + "'"
						+ "\n\tactual   == '" + _session._prompt + "'";
				throw new CmdSvcException(msg);
			}
		}
		else
		{
			throw new CmdSvcException("Null prompt for " + op.getClass().getName());
		}
	}

	/**
	 * Live mode only: reconnects when the session reports that it is disconnected, or when its
	 * prompt differs from the one seen before the check.
	 */
	protected void refresh()
	throws CmdSvcException
	{
		if (Env._trace) { log.trace("<SessionContext:"+_id+">"+"In refresh()"); }
		if (_playback) { return; }
		// get the current device prompt, so after we reconnect, we can ensure
		// that the same prompt is expected
		String expectedPrompt = _session._prompt;
		Object[] ops = _session._stack.toArray();
		// A blade op anywhere in the session stack selects the connected(true) variant of the
		// connection check.
		boolean isBlade = false;
		for (int i = 0; i < ops.length; i++)
		{
			if (ops[i] instanceof OpEnterBladeSession)
			{
				isBlade = true;
				break;
			}
		}

		boolean connected = false;
		if (isBlade)
		{
			connected = _session.connected(true);
		}
		else
		{
			connected = _session.connected();
		}

		if (!connected)
		{
			reconnect();
		}
		if (!expectedPrompt.equals(_session._prompt))
		{
			if (Env._err) { log.error("expected prompt '" + expectedPrompt + "' and actual prompt '" + _session._prompt + "' do not match, reconnecting"); }
			// The session is closed before reconnecting so the connect commands start from a fresh
			// connection.
			_session.close();
			reconnect();
		}
	}
	/**
	 * Replays the session stack from the bottom up to and including the first OpConnect, then
	 * replaces the session stack with just that prefix; modes above it are dropped here and
	 * restored later by levelStacks.
	 */
	protected void reconnect()
	throws CmdSvcException
	{
		if (Env._trace) { log.trace("SessionContext.reconnect()"); }
		if (Env._dbg) { log.debug("<SessionContext:"+_id+">"+"Refreshing device connection state"); }

		Iterator iter;

		// Cleared so that the terminal set-up commands are issued again on the new connection.
		_session._setTermSucceeded = false;

		// reconnect to the device and reissue the connection commands
		iter = _session._stack.iterator();

		if (Env._dbg)
		{
			log.debug("<SessionContext:"+_id+">"+"Trying to reconnect the session");
		}

		// re-issue the connect commands that should be at the
		// front of the session stack
		Stack stack = new Stack();
		OpStateChange op = null;
		boolean loop = true;
		while (iter.hasNext() && loop)
		{
			op = (OpStateChange) iter.next();
			op.invoke(_session);
			stack.push(op);

			if (op instanceof OpConnect)
			{
				loop = false;
			}
		}

		_session._stack = stack;

		// The prompt is checked against the last op replayed, which is the connect op when one was
		// found.
		verifyPrompt(op);
	}

	// need to reconcile session stack with this _stack
	void levelStacks()
	throws CmdSvcException
	{
		if (Env._trace) { log.trace("<SessionContext:"+_id+">In levelStacks()"); }
		// snapshot the session stack
		Stack sstack = _session._stack;
		if (Env._ver)
		{
			Object[] o = sstack.toArray();
			log.verbose("Session Stack:");
			for(int i = 0; i < o.length; i++)
			{
				log.verbose("\t" + ((OpStateChange)o[i]).toString());
			}
			o = _stack.toArray();
			log.verbose("Local Stack:");
			for(int i = 0; i < o.length; i++)
			{
				log.verbose("\t" + ((OpStateChange)o[i]).toString());
			}
		}

		if (sstack != null && sstack.size() >= 1)
		{
			if (_stack != null && _stack.size() >= 1)
			{
				// check to see if session stack == local stack
				int ssize = sstack.size();
				if (Env._dbg) { log.debug("<SessionContext:"+_id+">_session._stack.size() == " + ssize); }

				int lsize = _stack.size();
				if (Env._dbg) { log.debug("<SessionContext:"+_id+">(local)_stack.size() == " + lsize); }

				int max = (ssize > lsize)
								?(lsize)
								:(ssize);

				// idx starts at 0 and is raised only by matches, so the bottom entry is never
				// popped here, even when the roots differ.
				int idx = 0;
				if (Env._ver) { log.verbose("BEFORE for() loop"); }
				for (int i = 0; i < max; ++i)
				{
					OpStateChange sOp = (OpStateChange) sstack.elementAt(i);
					OpStateChange lOp = (OpStateChange) _stack.elementAt(i);
					if (sOp.equals(lOp))
					{
						if (Env._ver) { log.verbose("We found equal OpStateChange objects at i == " + i + " (" + sOp + ")"); }
						idx = i;
					}
					else
					{
						if (Env._ver) { log.verbose("the OpStateChange objects at idx == " + i + " are not equal:\nSession: " + sOp + ", Local: " + lOp); }
						break;
					}
				}
				if (Env._ver) { log.verbose("After for() loop"); }
				if (Env._dbg) { log.debug("<SessionContext:"+_id+">leveling stacks to index == " + idx); }

				// Level the stacks to ensure that the session stack matches
				// the current stack. pop from session
				while (sstack.size() > idx+1)
				{
					if (Env._ver) { log.verbose("<SessionContext:"+_id+">sstack.pop() until element: " + (idx+1)); }
					OpStateChange op = (OpStateChange) sstack.pop();
					// In playback the stacks are adjusted without sending any device commands.
					if (!_playback)
					{
						op.revert(_session);
						verifyPrompt( (OpStateChange)sstack.peek() );
					}
				}

				// Level the stacks to ensure that the session stack matches
				// the current stack. push from stack to session
				while (sstack.size() < _stack.size())
				{
					// Pre-increment moves idx to the first local entry past the shared prefix on
					// each pass.
					OpStateChange op = (OpStateChange) _stack.elementAt(++idx);
					if (!_playback)
					{
						op.invoke(_session);
						verifyPrompt(op);
					}
					sstack.push(op);
				}
				if (Env._dbg) { log.debug("Exiting levelStacks()"); }
				return;
			}
			else
			{
				throw new CmdSvcException("Unable to level stacks: local stack is empty.");
			}
		}
		throw new CmdSvcException("Unable to level stacks: Session stack is empty.");
	}
}
