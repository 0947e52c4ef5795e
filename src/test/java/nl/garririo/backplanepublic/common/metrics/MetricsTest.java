/*
 * Tests Metrics and MetricGroup against a context that records what they publish. Each change to a
 * metric sends a value update with the task id, a dotted path and the new value. commit sends one
 * definition update holding the whole tree. Groups can nest, and each level adds its id to the
 * path.
 */
package nl.garririo.backplanepublic.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;

import org.junit.jupiter.api.Test;

class MetricsTest {

	/** Collects what the metrics publish, as a task's context does. */
	private static class Context implements RequestContextInterface {
		/**
		 * Value updates in publishing order. last reads the final one.
		 */
		final List<MetricValueUpdate> values = new ArrayList<>();
		final List<MetricDefinitionUpdate> definitions = new ArrayList<>();

		@Override
		public String getId() {
			return "task-1";
		}

		@Override
		public void updateMetric(MetricValueUpdate update) {
			values.add(update);
		}

		@Override
		public void updateMetricDefinition(MetricDefinitionUpdate update) {
			definitions.add(update);
		}

		/**
		 * Always false here, since these tests only use the context to collect updates.
		 */
		@Override
		public boolean isInterrupted() {
			return false;
		}
	}

	/**
	 * Formats the latest value update as "id path=value" so one string check covers all three
	 * fields.
	 */
	private static String last(Context context) {
		MetricValueUpdate update = context.values.get(context.values.size() - 1);
		return update.getId() + " " + update.getPath() + "=" + update.getValue();
	}

	@Test
	void eachMetricTypePublishesItsValue() {
		Context context = new Context();
		Metrics metrics = new Metrics(context);
		// Metrics added to this group get paths that start with "io.", while root metrics use
		// their bare id.
		MetricGroup io = metrics.addGroup("io", "IO");

		IntegerMetric files = metrics.addIntegerMetric("files", "Files");
		files.incrementAndGet();
		files.incrementAndGet();
		// Each change publishes a new value, so two increments give 2. A decrement to 1 and then
		// set(9) give 9.
		assertEquals("task-1 files=2", last(context));
		files.decrementAndGet();
		files.set(9);
		assertEquals("task-1 files=9", last(context));

		// set returns the metric itself, so it can be kept. 10 plus -3 gives 7.
		LongMetric reads = io.addLongMetricType("reads", "Reads").set(10);
		reads.add(-3);
		assertEquals("task-1 io.reads=7", last(context));
		reads.incrementAndGet();
		reads.decrementAndGet();
		// An increment followed by a decrement leaves 7, read back as a long through getLongValue.
		assertEquals(7L, context.values.get(context.values.size() - 1).getLongValue());

		// Long::sum folds each value into the current one: 3 then 5 gives 8.
		AccumulatingLongMetric total = io.addAccumulatingLongMetricType("total", "Total", Long::sum);
		total.accumulate(3);
		total.accumulate(5);
		assertEquals("task-1 io.total=8", last(context));

		// With Math::max the value only grows: 300, then 100, which leaves 300.
		ByteSizeMetric peak = io.addByteSizeMetric("peak", "Peak", Math::max);
		peak.accumulate(300);
		peak.accumulate(100);
		assertEquals("task-1 io.peak=300", last(context));

		io.addStringMetricType("state", "State").set("reading");
		assertEquals("task-1 io.state=reading", last(context));
		io.addTimeSpanMetric("took", "Took").set(1500L);
		assertEquals("task-1 io.took=1500", last(context));
	}

	@Test
	void commitPublishesTheDefinitionTree() {
		Context context = new Context();
		Metrics metrics = new Metrics(context);
		metrics.addIntegerMetric("files", "Files");
		metrics.addGroup("io", "IO").addLongMetricType("reads", "Reads");
		// Nothing is sent as a definition until commit, and commit sends exactly one update.
		metrics.commit();

		assertEquals(1, context.definitions.size());
		JsonNode root = context.definitions.get(0).toJson().get("definition");
		assertEquals("ROOT", root.get("id").asText());
		// Children keep the order they were added in: files is child 0 and the io group child 1,
		// with order 1. Inside io, reads has order 0, path "io.reads" and type LONG.
		JsonNode io = root.get("children").get(1);
		assertEquals("GROUP", io.get("type").asText());
		assertEquals(1, io.get("order").asInt());
		JsonNode reads = io.get("children").get(0);
		assertEquals("io.reads", reads.get("path").asText());
		assertEquals("LONG", reads.get("type").asText());
		assertEquals(0, reads.get("order").asInt());
	}

	@Test
	void nestedGroupsKeepTheirWholePath() {
		Context context = new Context();
		// Three nested groups join their ids with dots into "a.b.c".
		MetricGroup c = new Metrics(context).addGroup("a", "A").addGroup("b", "B").addGroup("c", "C");
		assertEquals("a.b.c", c.getPath());
		c.addLongMetricType("n", "N").set(1);
		assertEquals("task-1 a.b.c.n=1", last(context));
		// The metric's full path appears the same way in its value updates and in the group's
		// JSON.
		assertEquals("a.b.c.n", c.toJson().get("children").get(0).get("path").asText());
	}
}
