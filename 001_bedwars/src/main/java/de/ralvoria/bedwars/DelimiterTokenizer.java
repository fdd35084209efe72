/*
 * Splits a string into the text between delimiters and the delimiters themselves, trimming them by
 * default and dropping any that end up empty. The constructor picks one path. If every delimiter
 * is a single character, they are joined into one set for a StringTokenizer, which TokenIterator
 * walks lazily. Otherwise an alternation regex is built and split() collects all tokens eagerly.
 * TokenIterator reads the outer trimming flag on each step, so changing it also affects iterators
 * already handed out on the single-character path.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Splits strings at the given delimiters while keeping the delimiters as tokens.
 *
 * Single-character delimiters are handled by a StringTokenizer, longer ones by a regex pattern.
 */
public class DelimiterTokenizer {

	private Pattern pattern;
	private String delimiters;
	private boolean trimming;

	public DelimiterTokenizer(final List<String> delimiters){
		// An empty list also passes this check, giving an empty delimiter set, so StringTokenizer
		// returns the whole string as one token.
		if(allSingleChars(delimiters)) {
			StringBuilder delimitersBuilder = new StringBuilder();

			for (String delimiter : delimiters)
				delimitersBuilder.append(delimiter);

			this.delimiters = delimitersBuilder.toString();
		} else
			this.pattern = compilePattern(delimiters);

		this.trimming = true;
	}

	public boolean isTrimming() {
		return this.trimming;
	}

	public void setTrimming(final boolean trimming) {
		this.trimming = trimming;
	}

	private boolean allSingleChars(final List<String> delimiters){
		for(final String delimiter : delimiters){
			if(delimiter.length() != 1)
				return false;
		}
		return true;
	}

	private static Pattern compilePattern(final List<String> delimiters){
		// Reverse lexicographic order puts a longer delimiter before any of its prefixes, for
		// example "==" before "=", so the alternation tries the longer one first. This sorts the
		// caller's list in place.
		Collections.sort(delimiters, (a, b) -> b.compareTo(a));

		StringBuilder regexBuilder = new StringBuilder();
		regexBuilder.append('(');
		for(final String delimiter : delimiters) {
			// A length of 1 means only "(" has been written, so the first alternative gets no
			// leading "|".
			if (regexBuilder.length() != 1)
				regexBuilder.append('|');

			// \Q and \E quote the delimiter, so characters such as "." or "+" match literally.
			regexBuilder.append("\\Q").append(delimiter).append("\\E");
		}
		regexBuilder.append(')');

		return Pattern.compile(regexBuilder.toString());
	}

	private void addToken(final List<String> result, String token){
		if (trimming)
			token = token.trim();

		// With trimming on, the whitespace between two adjacent delimiters is dropped, and so is a
		// delimiter made only of whitespace.
		if (!token.isEmpty())
			result.add(token);
	}

	public Iterator<String> split(final String string){
		if(this.pattern != null) {
			List<String> result = new ArrayList<>();
			Matcher matcher = this.pattern.matcher(string);
			int pos = 0;
			while(matcher.find()){
				// Add token leading to delimiter.
				if(pos != matcher.start()){
					addToken(result, string.substring(pos, matcher.start()));
				}

				// Add delimiter.
				addToken(result, matcher.group());

				// Advance to end of this delimiter.
				pos = matcher.end();
			}
			if(pos != string.length())
				addToken(result, string.substring(pos));

			return result.iterator();
		}else{
			// returnDelims set to true makes StringTokenizer return each delimiter character as
			// its own token.
			return new TokenIterator(new StringTokenizer(string, this.delimiters, true));
		}
	}

	class TokenIterator implements Iterator<String> {

		private StringTokenizer tokenizer;
		private String pending = null;

		public TokenIterator(StringTokenizer tokenizer){
			this.tokenizer = tokenizer;
		}

		@Override
		public boolean hasNext(){
			// prepareNext only fetches while nothing is pending, so repeated hasNext calls do not
			// skip tokens.
			return prepareNext(); // OK to call this twice.
		}

		public String consumeNext(){
			if(!prepareNext())
				throw new NoSuchElementException();

			String result = this.pending;
			this.pending = null;
			return result;
		}

		// Get the next token from the tokenizer into 'pending', if necessary
		private boolean prepareNext(){
			// Keeps pulling tokens until one is non-empty after trimming or the input runs out.
			// For example "a, ,b" with delimiter "," yields "a", ",", ",", "b".
			while(this.pending == null && this.tokenizer.hasMoreTokens()){
				this.pending = this.tokenizer.nextToken();

				if(trimming)
					this.pending = this.pending.trim();

				if(this.pending.isEmpty())
					// Replace token with null again if it's an empty string.
					this.pending = null;
			}
			return this.pending != null;
		}

		@Override
		public void remove(){
			throw new UnsupportedOperationException();
		}

		@Override
		public String next(){
			return consumeNext();
		}
	}
	
}
