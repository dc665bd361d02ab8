package DorneRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the three programs as child processes from target/classes, the way
 * the README starts them, since each main ends in System.exit.
 */
class Programs {
	static class Result {
		final int exit;
		final byte[] stdout;
		final String err;

		Result(int exit, byte[] stdout, String err) {
			this.exit = exit;
			this.stdout = stdout;
			this.err = err;
		}

		String out() {
			return new String(stdout, StandardCharsets.UTF_8);
		}

		/**
		 * The 8-byte big-endian words that the program wrote with "out 8, 1, ...".
		 */
		long[] words() {
			ByteBuffer b = ByteBuffer.wrap(stdout);
			long[] words = new long[stdout.length / 8];
			for (int i = 0; i < words.length; i++) {
				words[i] = b.getLong();
			}
			return words;
		}
	}

	static Result run(Path dir, byte[] input, String program, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", new File("target/classes").getAbsolutePath(), "DorneRo." + program));
		command.addAll(Arrays.asList(args));
		File in = Files.write(dir.resolve("stdin"), input).toFile();
		File out = dir.resolve("stdout").toFile();
		File err = dir.resolve("stderr").toFile();
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectInput(in).redirectOutput(out).redirectError(err)
				.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), program + " did not end");
		return new Result(p.exitValue(), Files.readAllBytes(out.toPath()), Files.readString(err.toPath()));
	}

	static Result run(Path dir, String program, String... args) throws Exception {
		return run(dir, new byte[0], program, args);
	}

	static void write(Path dir, String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
	}

	/**
	 * Writes prog.asm and assembles it into prog.obj, which must succeed.
	 */
	static void assemble(Path dir, String source, String... options) throws Exception {
		write(dir, "prog.asm", source);
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.add("prog.asm");
		Result r = run(dir, "Assembler", args.toArray(new String[0]));
		assertEquals(0, r.exit, r.out() + r.err);
	}

	/**
	 * Assembles the source, then runs prog.obj on the CPU with the given arguments.
	 */
	static Result assembleAndRun(Path dir, String source, String... args) throws Exception {
		assemble(dir, source);
		List<String> cpuArgs = new ArrayList<>(Arrays.asList(args));
		cpuArgs.add("prog.obj");
		return run(dir, "CPU", cpuArgs.toArray(new String[0]));
	}
}
