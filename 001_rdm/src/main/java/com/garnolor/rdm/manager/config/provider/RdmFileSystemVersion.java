package com.garnolor.rdm.manager.config.provider;

import java.util.Date;
import java.util.Objects;

/**
 * Metadata about configuration version.
 */
public class RdmFileSystemVersion {

  private final String desc;
  private final long id;
  private final Date created;
  private final VersionProcessState state;

  /**
   * Create with given params.
   *
   * @param desc     description
   * @param id       ID
   * @param created  created date
   * @param state    state
   */
  public RdmFileSystemVersion(String desc, Long id, Date created, VersionProcessState state) {
    this.desc = desc;
    // A null id throws NullPointerException on unboxing.
    this.id = id;
    this.created = created;
    this.state = state;
  }

  public String getDescription() {
    return desc;
  }

  public long getId() {
    return id;
  }

  public Date getCreated() {
    return created;
  }

  /**
   * @return the state
   */
  public VersionProcessState getState() {
    return state;
  }

  @Override
  public boolean equals(Object obj) {
    // Versions are equal when their IDs match, whatever their description, date or state.
    if (!(obj instanceof RdmFileSystemVersion)) {
      return false;
    }
    RdmFileSystemVersion oV = (RdmFileSystemVersion)obj;
    return Objects.equals(oV.id, id);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }
}
