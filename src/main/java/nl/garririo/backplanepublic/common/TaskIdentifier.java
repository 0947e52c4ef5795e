/*
 * Identifies a task by repository, branch, project, version and task name, with short and full
 * forms of the repository and project names. It converts to and from Jackson JSON with each field
 * under its own name; only non-null optional fields are written, and reading requires taskName.
 * equals and hashCode cover all seven fields, nulls included. The setters make instances mutable,
 * so one used as a hash key must not change.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class TaskIdentifier {

	private String repositoryName;
	private String fullRepositoryName;
	private String branchName;
	private String projectName;
	private String fullProjectName;
	private String version;
	private String taskName;

	public TaskIdentifier() {

	}

	/**
	 * The repositoryName and projectName arguments go into the full-name fields, so the short-name
	 * fields stay null; ("org/repo", "main", "proj", "1.0", "build") sets fullRepositoryName to
	 * "org/repo".
	 */
	public TaskIdentifier(String repositoryName, String branchName, String projectName, String version, String taskName) {
		this.fullRepositoryName = repositoryName;
		this.branchName = branchName;
		this.fullProjectName = projectName;
		this.version = version;
		this.taskName = taskName;
	}

	/**
	 * Sets only taskName, so it equals a parsed instance only when that one also has every other
	 * field absent.
	 */
	public TaskIdentifier(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * A node without taskName throws RuntimeException; every other field is optional and stays
	 * null when absent. A field present as JSON null is read through asText as the text "null".
	 */
	public static TaskIdentifier from(ObjectNode n) {
		TaskIdentifier ti = new TaskIdentifier();
		if (n.has("taskName")) {
			ti.taskName = n.get("taskName").asText();
			if (n.has("fullRepositoryName")) ti.fullRepositoryName = n.get("fullRepositoryName").asText();
			if (n.has("repositoryName")) ti.repositoryName = n.get("repositoryName").asText();
			if (n.has("branchName")) ti.branchName = n.get("branchName").asText();
			if (n.has("fullProjectName")) ti.fullProjectName = n.get("fullProjectName").asText();
			if (n.has("projectName")) ti.projectName = n.get("projectName").asText();
			if (n.has("version")) ti.version = n.get("version").asText();
			return ti;
		} else {
			throw new RuntimeException("Invalid task identifier: "+n);
		}
	}

	/**
	 * Pairs with from: absent optional fields are left out, so from leaves them null again.
	 * taskName is always written, and a null one becomes JSON null, which from then reads as the
	 * string "null".
	 */
	public ObjectNode toJson() {
		ObjectNode n = Response.createObject();
		if (fullRepositoryName != null) n.put("fullRepositoryName", fullRepositoryName);
		if (repositoryName != null) n.put("repositoryName", repositoryName);
		if (branchName != null) n.put("branchName", branchName);
		if (fullProjectName != null) n.put("fullProjectName", fullProjectName);
		if (projectName != null) n.put("projectName", projectName);
		if (version != null) n.put("version", version);
		n.put("taskName", taskName);
		return n;
	}

	public String getFullRepositoryName() {
		return fullRepositoryName;
	}
	/**
	 * Sets the full repository name; the short name has its own setter, setRepositoryName.
	 */
	public void setFullRepositoryName(String repositoryName) {
		this.fullRepositoryName = repositoryName;
	}
	public String getBranchName() {
		return branchName;
	}
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
	public String getFullProjectName() {
		return fullProjectName;
	}
	public void setFullProjectName(String projectName) {
		this.fullProjectName = projectName;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	public String toString() {
		// Lists only the non-null fields, each followed by a comma, with the task last; branch
		// "main" and task "build" give "Branch: main, Task: build".
		StringBuilder sb = new StringBuilder();
		if (fullRepositoryName != null) {
			sb.append("Full repo name: "+fullRepositoryName+", ");
		}
		if (repositoryName != null) {
			sb.append("Repo name "+repositoryName+", ");
		}
		if (branchName != null) {
			sb.append("Branch: "+branchName+", ");
		}
		if (fullProjectName != null) {
			sb.append("Full project name: "+fullProjectName+", ");
		}
		if (projectName != null) {
			sb.append("Project name: "+projectName+", ");
		}
		if (version != null) {
			sb.append("Version: "+version+", ");
		}
		sb.append("Task: "+taskName);
		return sb.toString();
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@Override
	public int hashCode() {
		// Combines the same seven fields that equals compares with multiplier 31, hashing null as
		// 0, so equal instances hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((branchName == null) ? 0 : branchName.hashCode());
		result = prime * result + ((fullProjectName == null) ? 0 : fullProjectName.hashCode());
		result = prime * result + ((fullRepositoryName == null) ? 0 : fullRepositoryName.hashCode());
		result = prime * result + ((projectName == null) ? 0 : projectName.hashCode());
		result = prime * result + ((repositoryName == null) ? 0 : repositoryName.hashCode());
		result = prime * result + ((taskName == null) ? 0 : taskName.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass rather than instanceof, so an instance of a subclass never equals a plain
		// TaskIdentifier.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TaskIdentifier other = (TaskIdentifier) obj;
		// Each field is compared null-safely: two nulls match, while null against a value does
		// not.
		if (branchName == null) {
			if (other.branchName != null) {
				return false;
			}
		} else if (!branchName.equals(other.branchName)) {
			return false;
		}
		if (fullProjectName == null) {
			if (other.fullProjectName != null) {
				return false;
			}
		} else if (!fullProjectName.equals(other.fullProjectName)) {
			return false;
		}
		if (fullRepositoryName == null) {
			if (other.fullRepositoryName != null) {
				return false;
			}
		} else if (!fullRepositoryName.equals(other.fullRepositoryName)) {
			return false;
		}
		if (projectName == null) {
			if (other.projectName != null) {
				return false;
			}
		} else if (!projectName.equals(other.projectName)) {
			return false;
		}
		if (repositoryName == null) {
			if (other.repositoryName != null) {
				return false;
			}
		} else if (!repositoryName.equals(other.repositoryName)) {
			return false;
		}
		if (taskName == null) {
			if (other.taskName != null) {
				return false;
			}
		} else if (!taskName.equals(other.taskName)) {
			return false;
		}
		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		return true;
	}
}
