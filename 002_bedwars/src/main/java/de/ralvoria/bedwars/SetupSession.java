/*
 * Handles the packets of one web setup wizard connection for SetupController. start sends a
 * handshake carrying a random session id and the storage types, templates, languages and migration
 * origins on offer; the reply must echo that id, and the outcome goes to onWizardResult. Storage
 * tests try a connection and send back success or the error with its stack trace. handleFinish
 * applies an optional template, then writes config values on the main thread and calls
 * finishSetup. downloadBytes asks the wizard to fetch a URL and blocks on a per-request reference
 * that handleUrlReply fills and notifies.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.storage.StorageType;
import de.ralvoria.bedwars.tools.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class SetupSession extends PacketHandler {
	
	final private SetupController setup;
	private Connection connection;
	private int sessionId;
	/**
	 * Guards handleFinish so only one finish is applied at a time; separate from the controller's
	 * own flag.
	 */
	private boolean applying = false;
	/**
	 * Keys are byte request ids widened to long; each value holds null until a reply arrives, then
	 * an Optional of the data.
	 */
	private Map<Long, AtomicReference<Optional<byte[]>>> pendingRequests = new ConcurrentHashMap<>();
	
	public SetupSession(SetupController setup){
		this.setup = setup;
	}
	
	public void start(Connection connection){
		this.connection = connection;
		
		// send handshake
		final SetupHandshake hello = new SetupHandshake();
		// The id is kept so the handshake reply can be checked against it.
		hello.sessionId = this.sessionId = ThreadLocalRandom.current().nextInt();
		hello.protocolVersion = 2;
		hello.storageTypes = StorageType.values();
		hello.templateTypes = SetupTemplateType.values();
		// Languages without a locale are dropped; the rest are sent with name, language code,
		// country code and details.
		hello.languages = Arrays.stream(LanguageRegistry.getNames())
				.map(lang -> new Pair<>(lang, LanguageRegistry.getLocale(lang)))
				.filter(data -> data.getValue() != null)
				.map(data -> {
					final SetupHandshake.Language lang = new SetupHandshake.Language();
					lang.name = data.getKey();
					lang.languageCode = data.getValue().getLanguage();
					lang.countryCode = data.getValue().getCountry();
					lang.details = LanguageRegistry.getDetails(data.getKey());
					return lang;
				})
				.toArray(len -> new SetupHandshake.Language[len]);
		hello.migrationOrigins = MigrationProcess.Origin.values();
		hello.clientVersion = WebService.CLIENT_VERSION;
		connection.getProtocol().sendPacket(hello);
	}
	
	public void onConnectionClosed(Connection.DisconnectReason reason){
		// Every close, whatever its reason, is reported as unavailable; the controller decides
		// what that means from its own state.
		setup.onWizardResult(true, null);
	}
	
	@Override
	public void handleHandshake(SetupHandshakeReply hello){
		// A wrong session id or an unavailable reply counts as failure, and the connection is
		// dropped.
		if(hello.sessionId != this.sessionId || !hello.available){
			setup.onWizardResult(true, null);
			
			// disconnect
			this.connection.disconnect(Connection.DisconnectReason.SELF_DISCONNECT);
			
			return;
		}
		
		// wizard is available
		setup.onWizardResult(false, hello.url);
	}
	
	@Override
	public void handleTestStorage(SetupTestStorage request){
		final SetupTestStorageReply reply = new SetupTestStorageReply();
		
		try{
			final AbstractStorage storage = AbstractStorage.create(request.storage);
			
			// A null storage or a failed connect reports plain failure with no error text.
			if(storage != null && storage.connect(true))
				reply.success = true;
			else{
				reply.success = false;
				reply.hasError = false;
				reply.hasStackTrace = false;
			}
			
			if(storage != null)
				storage.shutdown();
		}catch(Throwable t){
			if(t.getMessage() != null){
				reply.hasError = true;
				// For a Microsoft SQL pool timeout, the cause's message is sent instead of the
				// generic timeout text.
				if(request.storage.getStorageType() == StorageType.MICROSOFT_SQL
						&& t.getMessage().contains("Connection is not available, request timed out after")
						&& t.getCause() != null && t.getCause().getMessage() != null)
					reply.errorMessage = t.getCause().getMessage();
				else
					reply.errorMessage = t.getMessage();
			}
			final StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			reply.hasStackTrace = true;
			reply.stackTrace = sw.toString();
			reply.success = false;
		}
		
		reply.requestId = request.requestId;
		connection.getProtocol().sendPacket(reply);
	}
	
	@Override
	public synchronized void handleFinish(SetupFinish data){
		// Sends a finish reply only while applying is set; every result except already_running
		// clears the flag, so later calls in the same run send nothing.
		final Consumer<String> complete = error -> {
			if(!this.applying)
				return; // pls just don't do it again?
			
			final SetupFinishReply result = new SetupFinishReply();
			result.result = error;
			connection.getProtocol().sendPacket(result);
			
			// if this got rejected on check, we may not have started the process
			if(!error.equals("already_running"))
				this.applying = false;
		};
		
		if(this.applying || Config.isReloading()){
			complete.accept("already_running");
			return;
		}
		
		this.applying = true;
		ConsoleLogger.info("Setup Wizard finished! We are now applying your changes...");
		
		// Config writes run on the main thread; setup.setApplying(true) comes first so the
		// controller treats the coming disconnect as configured.
		final Runnable proceedWithTemplate = () -> MainThreadRunner.runSync(() -> {
			try{
				setup.setApplying(true);
				
				// save values in config
				Config.load(false, false, null, true);
				ConfigValue.metrics = data.metrics;
				ConfigValue.ip_display = data.ipDisplay;
				// For example "dd.mm.yyyy" becomes "dd.MM.yyyy".
				ConfigValue.dateformat = data.dateFormat.replace("mm", "MM");
				// An unknown performance name falls back to Normal.
				ConfigValue.performance = ConfigValue.PerformanceLevel.fromName(data.performance);
				if(ConfigValue.performance == null)
					ConfigValue.performance = ConfigValue.PerformanceLevel.Normal;
				// For example language "EN" selects "en.yml".
				ConfigValue.language_file = data.language.toLowerCase() + ".yml";
				ConfigValue.language_per_user = data.languagePerUser;
				data.storage.saveToConfig();
				Config.save();
				
				// The wizard gets its success reply before the plugin reload starts.
				complete.accept("success");
				
				// restart plugin
				setup.finishSetup();
			}catch(Exception e){
				e.printStackTrace();
				complete.accept("error_misc");
			}
		});
		
		// process template
		final SetupTemplate template = data.templateType.getTemplate();
		// Without a template object the config is written at once; otherwise the template reports
		// through its callback, and on failure error_template is sent and the config is left
		// untouched.
		if(template == null){
			proceedWithTemplate.run();
			return;
		}
		template.apply(setup, ok -> {
			if(!ok)
				complete.accept("error_template");
			else
				proceedWithTemplate.run();
		});
	}
	
	@Override
	public void handleUrlReply(UrlReply reply){
		// Replies are matched by id; once a reply has arrived or the wait timed out the id is
		// removed so it can be used again, and a late reply finds no waiter.
		final AtomicReference<Optional<byte[]>> waiter = this.pendingRequests.remove((long) reply.id);
		if(waiter == null)
			return;
		// The reply is stored before notify so the woken thread can read it; null data becomes
		// Optional.empty().
		waiter.set(Optional.ofNullable(reply.data));
		
		// notify needs the waiter's monitor, the same lock downloadBytes holds while it waits.
		synchronized(waiter){
			waiter.notify();
		}
	}
	
	public Optional<byte[]> downloadBytes(URL url) throws InterruptedException {
		AtomicReference<Optional<byte[]>> waiting = null;
		byte id;
		
		// find suitable id
		do{
			// nextInt(0xFF) gives 0 to 254; as a byte that is 0 to 127 and -128 to -2, so 255 ids.
			// The loop repeats until putIfAbsent claims one that is free.
			id = (byte) ThreadLocalRandom.current().nextInt(0xFF);
			
			if(this.pendingRequests.putIfAbsent((long) id, waiting = new AtomicReference<>()) != null)
				waiting = null;
		}while(waiting == null);
		
		// send packet
		final UrlRequest request = new UrlRequest();
		request.id = id;
		request.url = url.toString();
		this.connection.getProtocol().sendPacket(request);
		
		// wait
		synchronized(waiting){
			// Waits at most 10 seconds; after a timeout the reference is still null.
			waiting.wait(10_000);
		}
		
		// The two-argument remove drops the entry only if it still maps to this waiter.
		this.pendingRequests.remove((long) id, waiting);
		// A timeout (null) and a reply without data both end up as Optional.empty().
		return waiting.get() != null ? waiting.get() : Optional.empty();
	}
}
