/*
 * Holds a map from lowercase message id to parsed template, loaded from and saved to YAML text.
 * Loading reads each top-level key as a string or a list of lines, turns line breaks into a
 * backslash-n marker and translates legacy colours. It then checks the id and parses the text into
 * a template whose references resolve through the shared localized store and this store. Saving
 * groups ids into fixed sections and writes them back with comment headers, and the merge helpers
 * compare against or fill in from a defaults store.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.ThrowingSupplier;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageStore implements Cloneable {

	/**
	 * Accepts only lowercase letters, digits and underscores, which is why keys are lowercased
	 * before the check.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("^([a-z_0-9])*$");

	private final Map<String, MessageTemplate> messages;
	/**
	 * Set when loadMerging in merge mode adds at least one id that was not present; nothing in
	 * this class sets it back to false.
	 */
	@Getter private boolean newEntries = false;

	@Setter @Getter private File file;
	@Setter @Getter private boolean autoSave;

	public MessageStore(){
		this.messages = new HashMap<>();
	}

	public MessageStore(Map<String, MessageTemplate> map){
		this.messages = new HashMap<>(map);
	}

	@Nullable
	public MessageTemplate getMessage(String id){
		return this.messages.get(id.toLowerCase());
	}

	@Nullable
	public MessageTemplate setMessage(String id, String message){
		return this.putMessage(id, message, true);
	}

	/**
	 * Ids are lowercased on every put and get, so Foo and foo are the same entry. With overwrite
	 * false an existing entry is kept and returned, and null means the id was newly added.
	 */
	@Nullable
	public MessageTemplate putMessage(String id, String message, boolean overwrite){
		final MessageTemplate template = MessageTemplateParser.parse(message, Message.getStore(), this);

		if(overwrite)
			return this.messages.put(id.toLowerCase(), template);
		else
			return this.messages.putIfAbsent(id.toLowerCase(), template);
	}

	public boolean isEmpty(){
		return this.messages.isEmpty();
	}

	public void clear(){
		this.messages.clear();
	}

	/**
	 * Drops every entry whose template equals the default for the same id; templates compare by
	 * raw text only, and entries with no default stay.
	 */
	public void removeDefaults(MessageStore defaults){
		final Iterator<Map.Entry<String, MessageTemplate>> it = this.messages.entrySet().iterator();

		while(it.hasNext()){
			final Map.Entry<String, MessageTemplate> entry = it.next();
			final MessageTemplate dTemplate = defaults.messages.get(entry.getKey());

			if(Objects.equals(entry.getValue(), dTemplate))
				it.remove();
		}
	}

	public void addDefaults(MessageStore defaults){
		for(Map.Entry<String, MessageTemplate> entry : defaults.messages.entrySet())
			this.messages.putIfAbsent(entry.getKey(), entry.getValue());
	}

	public Set<String> keySet(){
		return this.messages.keySet();
	}

	public void load(ThrowingSupplier<Reader> readerSupplier, Consumer<String> errorConsumer){
		this.loadMerging(readerSupplier, errorConsumer, false);
	}

	/**
	 * The supplier is called a second time for the fallback parser after the first reader is
	 * closed, so it must hand out a fresh reader each call. IOExceptions pass through, anything
	 * else is wrapped in one, and SneakyThrows lets them escape without a throws clause.
	 */
	@SneakyThrows
	public void loadMerging(ThrowingSupplier<Reader> readerSupplier, Consumer<String> errorConsumer, boolean newEntries){
		try{
			final YamlConfiguration config = new YamlConfiguration();

			try(Reader reader = readerSupplier.get()){
				config.load(reader);
			}catch(
				// fallback if the yaml file is not valid
				InvalidConfigurationException err
			){
				// load file
				final ConfigManager manager = new ConfigManager(null);
				int errors;

				try(Reader reader = readerSupplier.get()){
					if(reader instanceof BufferedReader)
						errors = manager.load((BufferedReader) reader);
					else
						errors = manager.load(new BufferedReader(reader));
				}

				boolean invalidConfig = false;

				// A file whose first root entry is a description, or that produced any parse
				// error, is rejected with the original YAML error as cause.
				if(!manager.getRootTree().getChilds().isEmpty())
					invalidConfig = manager.getRootTree().getChilds().get(0).getType() == Config.TYPE_DESCRIPTION;

				if(errors != 0 || invalidConfig)
					throw new IOException(err);

				// copy values over
				for(Config child : manager.getRootTree().getConfigChilds())
					config.set(child.getName().toLowerCase(), child.getValue());
			}

			// load them in
			for(String key : config.getKeys(false)){
				String message = null;

				// read input
				if(config.isString(key))
					message = config.getString(key);
				else if(config.isList(key))
					message = String.join("\n", config.getStringList(key));

				// A value that is neither text nor a list is reported and skipped.
				if(message == null){
					errorConsumer.accept("Failed to add message \"" + key + "\": Value must be a text or a list of texts");
					continue;
				}

				// unescape text and parse it
				message = message.replace("\\\\n", "\n");
				// A backslash-escaped n first becomes a real newline, then every real newline,
				// including those from joined list items, becomes the backslash-n marker; a list
				// of a and b thus ends as a\nb with a literal backslash.
				message = message.replace("\n", "\\n");
				message = LegacyColor.translate(message);

				// add to map
				key = key.toLowerCase();

				if(!isValidId(key)){
					errorConsumer.accept("Failed to add message \"" + key + "\": Ids can only persists of the following characters: 0-9, _, a-z");
					continue;
				}

				// In merge mode existing entries are kept and only a real addition sets the
				// newEntries field; otherwise each entry is overwritten.
				if(newEntries){
					if(this.putMessage(key, message, false) == null)
						this.newEntries = true;
				}else{
					this.setMessage(key, message);
				}
			}
		}catch(IOException err){
			throw err;
		}catch(Exception err){
			throw new IOException(err);
		}
	}

	@SneakyThrows
	public void save(Writer writer){
		// Null is the key for known ids that match no category; HashMap accepts it, and it becomes
		// the Miscellaneous section.
		final Map<String, Map<String, String>> idByOldNamespace = new HashMap<>(); // key = category; value = message data
		final String[][] categories = new String[][]{
			new String[]{"Setup GUI", "SetupGUI"},
			new String[]{"Setup Tool", "SetupTool"},
			new String[]{"Shop Layouts", "Shop_D"},
			new String[]{"Achievements", "Achievements"},
			new String[]{"Shop", "Shop"},
			new String[]{"Upgrade Shop", "UpgradeShop"},
		};

		// group messages by their id namespace
		this.messages.forEach((id, message) -> {
			String category = "Custom";

			// Unknown ids always land in Custom; known ids take the first category whose
			// lowercased prefix they start with, so order matters: an id starting with shop_d
			// matches Shop Layouts before the plain shop prefix of Shop is tried.
			if(Message.getById(id) != null){
				category = null;

				for(String[] data : categories){
					if(id.startsWith(data[1].toLowerCase())){
						category = data[0];
						break;
					}
				}
			}

			idByOldNamespace.compute(category, (key, map) -> {
				if(map == null)
					map = new LinkedHashMap<>();

				map.put(id, message.getRaw());
				return map;
			});
		});

		final YamlConfigurationDescriptor desc = new YamlConfigurationDescriptor();
		// Skips null or empty ids, writes real newlines as the marker, converts to legacy colour
		// codes, and stores one piece as a plain value or several as a YAML list.
		final BiConsumer<String, String> lineCallback = (id, line) -> {
			if(id == null || id.isEmpty())
				return;

			// encode and set
			line = line.replace("\n", "\\n");
			line = TextUtil.toLegacy(line);

			final String[] parts = NumberFormatter.splitNewlines(line);

			if(parts.length == 1){
				desc.set(id, line);
			}else{
				desc.set(id, Arrays.asList(parts));
			}
		};
		// A section with no entries is left out completely, header included; sections are written
		// as Miscellaneous, then the categories in array order, then Custom.
		final BiConsumer<String, Map<String, String>> entryCallback = (entryName, data) -> {
			if(data == null)
				return;

			desc.addEmptyLine();
			desc.addEmptyLine();

			desc.addComment("##########################");
			desc.addComment("# " + entryName);
			desc.addComment("##########################");

			if(entryName.equals("Custom")){
				// set values
				data.forEach(lineCallback);
			}else{ // display vanilla ids in the order as their static fields
				// Known ids are ordered by their constant's ordinal, with unknown ones last;
				// Custom keeps the map's iteration order.
				final List<String> ids = new ArrayList<>(data.keySet());

				Collections.sort(ids, (id1, id2) -> {
					final Message msg1 = Message.getById(id1);
					final Message msg2 = Message.getById(id2);
					final int i1 = msg1 != null ? msg1.ordinal() : Integer.MAX_VALUE;
					final int i2 = msg2 != null ? msg2.ordinal() : Integer.MAX_VALUE;
					return Integer.compare(i1, i2);
				});

				// set values
				for(String id : ids)
					lineCallback.accept(id, data.get(id));
			}
		};

		desc.addComment("########################");
		desc.addComment("# Visit the wiki page for further info: https://docs.example/wiki");
		desc.addComment("########################");
		desc.addEmptyLine();

		entryCallback.accept("Miscellaneous", idByOldNamespace.get(null));

		for(String[] data : categories){
			entryCallback.accept(data[0], idByOldNamespace.get(data[0]));
		}

		entryCallback.accept("Custom", idByOldNamespace.get("Custom"));

		// save to io stream
		writer.write(desc.saveToString());
	}

	/**
	 * Only the message map is copied, and the copy shares the templates; file, autoSave and
	 * newEntries start at their defaults.
	 */
	public MessageStore copy(){
		return new MessageStore(this.messages);
	}

	public static boolean isValidId(String id){
		return ID_PATTERN.matcher(id).matches();
	}

	@Override
	public Object clone(){
		return this.copy();
	}
}
